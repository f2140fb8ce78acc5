/*
 * Exposes system-wide real-time settings as static methods: the byte order found at class load,
 * the collector in use, the initial monitor policy, and a set-once security manager.
 */
package javax.realtime;

import com.sun.rtsjx.FullyConcurrentGarbageCollector;

public final class RealtimeSystem {
    public static final byte BIG_ENDIAN = 1;
    public static final byte LITTLE_ENDIAN = 0;
    public static final byte BYTE_ORDER;
    private static native void registerNatives();
    private static native boolean isBigEndian();
    private RealtimeSystem() {}
    /**
     * Falls back to DefaultGarbageCollector when no fully concurrent collector instance exists.
     */
    public static GarbageCollector currentGC() {
        GarbageCollector ret;
        ret = FullyConcurrentGarbageCollector.getInstance();
	if (ret != null)
	    return ret;
	else
	    return DefaultGarbageCollector.instance;
    }
  
    /**
     * Lock usage is not tracked: -1 here, Integer.MAX_VALUE as maximum, and both setters ignore
     * their arguments.
     */
    public static int getConcurrentLocksUsed() {
	return -1;
    }
    public static int getMaximumConcurrentLocks() {
	return Integer.MAX_VALUE;
    }
    public static RealtimeSecurity getSecurityManager() {
	if (realtimeSecurity == null) return defaultRealtimeSecurity;
	return realtimeSecurity;
    }
    public static void setMaximumConcurrentLocks(int numLocks) {}
    public static void setMaximumConcurrentLocks(int number, boolean hard) {}
    /**
     * Only the first non-null manager is kept; later calls throw SecurityException, while a null
     * argument leaves the slot open.
     */
    public static synchronized void setSecurityManager(RealtimeSecurity manager) {
	if (realtimeSecurity == null) realtimeSecurity=manager;
	else throw new SecurityException();
    }
    static {
        registerNatives();
        // registerNatives runs first in this block, before isBigEndian is called.
        BYTE_ORDER = isBigEndian()?BIG_ENDIAN:LITTLE_ENDIAN;
    }
    public static MonitorControl getInitialMonitorControl() {
	return PriorityInheritance.instance();
    }
    static class DefaultGarbageCollector extends GarbageCollector {
	public final RelativeTime getPreemptionLatency() {
	    return new RelativeTime(Long.MAX_VALUE, 0);
	}
	static DefaultGarbageCollector instance =
	    new DefaultGarbageCollector();
    }
    private static RealtimeSecurity defaultRealtimeSecurity =
	new RealtimeSecurity();
    private static RealtimeSecurity realtimeSecurity = null;
    
}
