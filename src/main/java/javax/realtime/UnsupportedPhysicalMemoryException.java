package javax.realtime;

/**
 * Thrown when the specified base addess is within transiet memory and the
 * underlying JVM does not support <code>--PhysicalMemoryMapper-- </code>
 */
public class UnsupportedPhysicalMemoryException extends RuntimeException
{
    /**
     * Constructs an UnsupportedPhysicalMemoryException with null as the error
     * detail string.
     *
     */
    public UnsupportedPhysicalMemoryException()
    {
	// Leaves the detail message null, so getMessage returns null.
	super();
    }

    /**
     * Constructs an UnsupportedPhysicalMemoryException with the specified detail
     * message.
     *
     * @param s the error detail string
     */
    public UnsupportedPhysicalMemoryException(String s)
    {
	// The message is stored as given and may be null.
	super(s);
    }
}
