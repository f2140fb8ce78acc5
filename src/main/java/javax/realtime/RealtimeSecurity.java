package javax.realtime;

/**
 * This class is extended by classes that wish to act as RealtimeSecurity
 * Managers.  The base implementation permits every operation.
 */

public class RealtimeSecurity {
    public RealtimeSecurity(){}
    public void checkAccessPhysical() throws SecurityException {}

    public void checkAccessPhysicalRange(long base, long size)
        throws SecurityException
    {}

    public void checkSetFilter() throws SecurityException {}

    public void checkSetMonitorControl(MonitorControl policy)
        throws SecurityException
    {}

    public void checkAEHSetDaemon() throws SecurityException {}

    public void checkSetScheduler() throws SecurityException {}
}
