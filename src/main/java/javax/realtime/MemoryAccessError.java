package javax.realtime;

/**
 * An Error, so ordinary catch (Exception) blocks do not catch it.
 */
public class MemoryAccessError extends java.lang.Error {

	/**
	 * Creates an error with no message.
	 * <P>
	 * 
	 */
	public MemoryAccessError() {
		super();
	}

	/**
	 * Creates an error with the given message.
	 * <P>
	 * 
	 * @param description
	 *            the error message.
	 * 
	 */
	public MemoryAccessError(String description) {
		super(description);
	}
}
