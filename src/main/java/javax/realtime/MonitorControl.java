package javax.realtime;

/**
 * Base of the monitor control policies.
 */
public abstract class MonitorControl {
    /**
     * Protected, so only policy subclasses can be created.
     */
    protected MonitorControl() {
    }
}
