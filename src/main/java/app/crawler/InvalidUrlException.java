package app.crawler;

/**
 * Thrown when a URL to call cannot be used.
 */
public class InvalidUrlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it. The cause is kept.
     */
    public InvalidUrlException(Throwable cause) {
        super(cause);
    }
}
