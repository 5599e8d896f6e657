package app.crawler;

/**
 * An unchecked exception that chains its root causes (the first is the cause,
 * the others are added as suppressed) and may carry attached data.
 */
public class ChainedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Object data;

    public ChainedException() {
        this(null, (Throwable[]) null, null);
    }

    public ChainedException(String message) {
        this(message, (Throwable[]) null, null);
    }

    public ChainedException(String message, Throwable[] rootCauses) {
        this(message, rootCauses, null);
    }

    public ChainedException(Throwable rootCause) {
        // The message is the cause's toString, as with Throwable(Throwable); a null cause gives a
        // null message.
        this(rootCause == null ? null : rootCause.toString(), rootCause, null);
    }

    public ChainedException(String message, Throwable rootCause) {
        this(message, rootCause, null);
    }

    public ChainedException(String message, Object data) {
        this(message, (Throwable[]) null, data);
    }

    public ChainedException(String message, Throwable rootCause, Object data) {
        // A single cause becomes a one-element array and takes the same chaining path.
        this(message, rootCause == null ? null : new Throwable[] {rootCause}, data);
    }

    public ChainedException(String message, Throwable[] rootCauses, Object data) {
        // Only the first root cause becomes the cause; a null or empty array leaves none.
        super(message, rootCauses == null || rootCauses.length == 0 ? null : rootCauses[0]);
        for (int i = 1; rootCauses != null && i < rootCauses.length; i++) {
            // The rest are suppressed: three causes give one cause and two suppressed. A null
            // element after the first makes addSuppressed throw.
            addSuppressed(rootCauses[i]);
        }
        this.data = data;
    }

    /**
     * @return the object attached to this exception, or null
     */
    public Object getData() {
        return data;
    }
}
