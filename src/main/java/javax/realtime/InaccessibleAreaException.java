package javax.realtime;

/**
 * Unchecked, so methods need not declare it.
 */
public class InaccessibleAreaException extends java.lang.RuntimeException {

	/**
	 * Creates an exception with no message.
	 * <P>
	 * 
	 */
	public InaccessibleAreaException() {
		super();
	}

	/**
	 * Creates an exception with the given message.
	 * <P>
	 * 
	 * @param message
	 *            the exception message.
	 * 
	 */
	public InaccessibleAreaException(String message) {
		super(message);
	}
}
