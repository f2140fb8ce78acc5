package javax.realtime;

public class SizeOutOfBoundsException extends java.lang.RuntimeException {

	/**
	 * Creates an exception with no detail message.
	 */
	public SizeOutOfBoundsException() {
		super();
	}

	/**
	 * Creates an exception with the given message
	 * <P>
	 * 
	 * @param message
	 *            the exception message
	 */
	public SizeOutOfBoundsException(String message) {
		super(message);
	}
}
