package app.crawler;

/**
 * The outcome of publishing crawled data to one deploy target: success, and the target's answer or the error.
 */
public class DeployResult {

    /**
     * False until set; DeployExecutor sets it on every path.
     */
    private boolean success;

    /**
     * The response body, the database product and version, or the error text.
     */
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
