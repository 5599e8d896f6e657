package app.crawler;

/**
 * The answer to an HTTP request: status code and body.
 */
public class FetchCallback {

    private int status;

    private String body;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
