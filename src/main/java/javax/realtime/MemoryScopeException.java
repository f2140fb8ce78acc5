package javax.realtime;

/**
 * Unchecked, like the other memory errors of the library.
 */
public class MemoryScopeException extends java.lang.RuntimeException {

	/**
	 * Creates an exception with no message.
	 * <P>
	 * 
	 */
	public MemoryScopeException() {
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
	public MemoryScopeException(String message) {
		super(message);
	}
}
