package app.crawler;

/**
 * The constructors mirror ChainedException's: message, cause or chained causes, and attached data
 * in each combination.
 */
public class SpiderNotWorkingException extends ChainedException {

	/**
	 * Fixed so that serialized instances stay readable after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new exception without a detail message.
	 */
	public SpiderNotWorkingException() {
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message.
	 *
	 * @param message the detail message
	 */
	public SpiderNotWorkingException(final String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail
	 * message and chained exceptions.
	 *
	 * @param message the detail message
	 * @param rootCauses the chained exceptions
	 */
	public SpiderNotWorkingException(final String message, final Throwable[] rootCauses) {
		super(message, rootCauses);
	}

	/**
	 * Constructs a new exception wrapping another exception.
	 *
	 * @param    rootCause  root cause of this exception
	 */
	public SpiderNotWorkingException(final Throwable rootCause) {
		super(rootCause);
	}

	/**
	 * Constructs a new exception with the specified detail
	 * message and cause.
	 *
	 * @param message the detail message
	 * @param rootCause the root cause
	 */
	public SpiderNotWorkingException(final String message, final Throwable rootCause) {
		super(message, rootCause);
	}

	/**
	 * Constructs a new exception with the specified detail
	 * message and attached data.
	 *
	 * @param message the detail message
	 * @param data any object to attach to the exception
	 */
	public SpiderNotWorkingException(final String message, final Object data) {
		super(message, data);
	}


	/**
	 * Constructs a new exception with the specified detail
	 * message, chained exceptions and attached data.
	 *
	 * @param message the detail message
	 * @param rootCauses the chained exceptions
	 * @param data any object to attach to the exception
	 */
	public SpiderNotWorkingException(final String message, final Throwable[] rootCauses, final Object data) {
		super(message, rootCauses, data);
	}
	
	/**
	 * Constructs a new exception with the specified detail
	 * message, cause and attached data.
	 *
	 * @param message the detail message
	 * @param rootCause the root cause
	 * @param data any object to attach to the exception
	 */
	public SpiderNotWorkingException(final String message, final Throwable rootCause, final Object data) {
		super(message, rootCause, data);
	}

}
