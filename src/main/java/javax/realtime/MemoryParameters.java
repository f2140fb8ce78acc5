package javax.realtime;

/**
 * Memory limits of a schedulable: the most it may allocate in its memory area and in immortal
 * memory, NO_MAX for no limit.
 */
public class MemoryParameters {
    public static final long NO_MAX = -1;

    long maxMemoryArea;
    long maxImmortal;
    /**
     * Returned by getInfoId, and never assigned in this class.
     */
    long _info;

    private static native void registerNatives();
    private native void initMemoryParameters();

    static {
	registerNatives();
    }

    public MemoryParameters(long maxMemoryArea, long maxImmortal) {
	// NO_MAX (-1) means no limit and 0 is allowed, but anything below -1 is rejected.
	if (maxMemoryArea < NO_MAX || maxImmortal < NO_MAX) {
	    throw new IllegalArgumentException();
	}
	// Native initialization runs before the limits are stored.
	initMemoryParameters();
	this.maxMemoryArea = maxMemoryArea;
	this.maxImmortal = maxImmortal;
    }

    public long getMaxMemoryArea() {
	return maxMemoryArea;
    }

    public long getMaxImmortal() {
	return maxImmortal;
    }

    long getInfoId() {
	return _info;
    }
}
