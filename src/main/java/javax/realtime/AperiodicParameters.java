package javax.realtime;

/**
 * Release parameters of a schedulable released at no fixed times. Without a deadline, the
 * deadline is the far future.
 */
public class AperiodicParameters extends ReleaseParameters {
    static {
	registerNatives();
    }

    public AperiodicParameters() {
	this(null, null, null, null);
    }

    public AperiodicParameters(RelativeTime cost,
			       RelativeTime deadline,
			       AsyncEventHandler overrunHandler,
			       AsyncEventHandler missHandler) {
	// A null deadline becomes Long.MAX_VALUE ms plus 999999 ns, the latest value the fields can
	// hold.
	super(cost, (deadline != null) ? deadline : new RelativeTime(Long.MAX_VALUE, 999999),
	      overrunHandler, missHandler);
    }

    public int getInitialArrivalTimeQueueLength() {
	return initialArrivalTimeQueueLength;
    }

    /**
     * Nothing in this class assigns this field again, so the getter returns 0.
     */
    private int initialArrivalTimeQueueLength = 0;

    private static native void registerNatives();
    private native void initAperiodicParameters();

    /**
     * Used in place of PriorityParameters' own set-up to run the aperiodic native initialization.
     */
    void initParameters() {
	initAperiodicParameters();
    }

    /**
     * Reports true for this class.
     */
    boolean isTrueAperiodicParameters() {
	return true;
    }
}
