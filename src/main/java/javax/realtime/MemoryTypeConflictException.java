package javax.realtime;

/**
 * Unchecked, so it may be thrown from constructors without being declared.
 */
public class MemoryTypeConflictException extends java.lang.RuntimeException {

	/**
	 * Creates an exception with no message.
	 * <P>
	 * 
	 */
	public MemoryTypeConflictException() {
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
	public MemoryTypeConflictException(String message) {
		super(message);
	}
}
