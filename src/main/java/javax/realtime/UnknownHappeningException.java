package javax.realtime;

/**
 * When dispatched, this happening is assigned to an <code>AsyncEvent</code>
 * (<code>BoundAsyncEvent</code>) whose fire count is greater than zero and
 * there is not a <code>BoundAsyncEventHandler</code> associated with it.
 */
public class UnknownHappeningException extends RuntimeException
{
    /**
     * Constructs an UnknownHappeningException with null as the error dtail
     * information.
     */
    public UnknownHappeningException()
    {
	// Leaves the detail message null, so getMessage returns null.
	super();
    }

    /**
     * Constructs an UnknownHappeningException with the specified detail message.
     *
     * @param s the error detail information
     */
    public UnknownHappeningException(String s)
    {
	// The message is stored as given and may be null.
	super(s);
    }
}
