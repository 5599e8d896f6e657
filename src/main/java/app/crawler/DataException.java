package app.crawler;

/**
 * An unchecked failure while reading, writing or serving data.
 */
public class DataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

    /**
     * The cause's toString() becomes the message.
     */
    public DataException(Exception cause) {
        super(cause);
    }
}
