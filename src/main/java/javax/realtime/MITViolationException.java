package javax.realtime;

/**
 * Thrown by fire() when a release would come sooner than the minimum interarrival time of a
 * handler whose SporadicParameters refuse such releases (mitViolationExcept).
 */
public class MITViolationException extends RuntimeException
{
    /**
     * Constructs a MITViolationException with null as its detail message.
     */
    public MITViolationException()
    {
	super();
    }

    /**
     * Constructs a MITViolationException with the specified detail message.
     *
     * @param s the detail message
     */
    public MITViolationException(String s)
    {
	super(s);
    }
}
