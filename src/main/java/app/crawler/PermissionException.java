package app.crawler;

/**
 * Thrown when an operation goes beyond what is allowed.
 */
public class PermissionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so callers need not declare it.
     */
    public PermissionException(String message) {
        super(message);
    }
}
