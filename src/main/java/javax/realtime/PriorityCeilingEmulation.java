package javax.realtime;

/**
 * Synchronization using the Priority Ceiling Emulation protocol.
 *
 * <p>This protocol is not supported; every method throws
 * <code>UnsupportedOperationException</code>.</p>
 */
public class PriorityCeilingEmulation extends MonitorControl {

    /**
     * This constructor is used to create the unique instance of
     * PriorityCeilingEmulation.
     */
    private PriorityCeilingEmulation() {
    }
    
    /**
     * Creates a <code>PriorityCeilingEmulation</code> object for an object 
     * monitor.
     *
     * @param ceiling a real-time priority.
     *
     * @return never returns normally.
     * @throws UnsupportedOperationException
     */
    public static PriorityCeilingEmulation instance(int ceiling) {
        // Throws for every ceiling, valid or not, so no instance can be obtained here; the private
        // constructor is not called anywhere in this class.
        throw new UnsupportedOperationException();
    }

    /**
     * The default ceiling for this policy.
     *
     * @throws UnsupportedOperationException
     */
    public int getDefaultCeiling() {
        // Throws on every call.
        throw new UnsupportedOperationException();
    }

    /**
     * The current ceiling priority defined for the object monitor.
     *
     * @throws UnsupportedOperationException
     */
    public int getCeiling() {
        // Throws on every call.
        throw new UnsupportedOperationException();
    }

    /**
     * The maximum possible ceiling priority defined by the active
     * implementation.
     *
     * <p><em>Not Implemented</em></p>
     *
     * @throws UnsupportedOperationException
     */
    public static PriorityCeilingEmulation getMaxCeiling() {
        // Throws on every call.
        throw new UnsupportedOperationException();
    }
}
