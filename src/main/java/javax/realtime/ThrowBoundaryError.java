package javax.realtime;

public class ThrowBoundaryError extends Error {

	/**
	 * Creates an error with no message.
	 * <P>
	 * 
	 */
	public ThrowBoundaryError() {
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
	public ThrowBoundaryError(String description) {
		super(description);
	}

}
