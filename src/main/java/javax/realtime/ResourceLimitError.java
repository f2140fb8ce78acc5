package javax.realtime;

public class ResourceLimitError extends java.lang.Error {

	/**
	 * Creates an error with no message.
	 * <P>
	 * 
	 */
	public ResourceLimitError() {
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
	public ResourceLimitError(String description) {
		super(description);
	}
}
