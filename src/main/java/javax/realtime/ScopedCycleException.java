package javax.realtime;

public class ScopedCycleException extends java.lang.RuntimeException {

	/**
	 * Creates an exception with no message.
	 * <P>
	 * 
	 */
	public ScopedCycleException() {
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
	public ScopedCycleException(String message) {
		super(message);
	}
}
