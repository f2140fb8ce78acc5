/*
 * Adds a minimum interarrival time and a policy name for interarrival violations to aperiodic
 * release parameters, and mirrors both into native state. The superclass constructor calls
 * initParameters, so the native sporadic setup runs before this class's fields are assigned. The
 * constructor then sets the interarrival and the default save policy. clone also copies the
 * interarrival time.
 */
package javax.realtime;

public class SporadicParameters extends AperiodicParameters {

	public static final String mitViolationExcept = "except";

	public static final String mitViolationIgnore = "ignore";

	public static final String mitViolationSave = "save";

	public static final String mitViolationReplace = "replace";

	static {
		registerNatives();
	}

	/**
	 * @see javax.realtime.AperiodicParameters#clone()
	 */
	public Object clone() {
		SporadicParameters sp = (SporadicParameters) super.clone();
		if (minInterarrival != null)
			sp.minInterarrival = (RelativeTime) minInterarrival.clone();
		return sp;
	}

	public synchronized void setMitViolationBehavior(String behavior) {
		if (behavior == null)
			throw new IllegalArgumentException();
		// The native call runs first, so if it throws, the stored behaviour stays unchanged.
		setMitViolationBehavior0(behavior);
		mitViolationBehavior = behavior;
	}

	public String getMitViolationBehavior() {
		return mitViolationBehavior;
	}

	public SporadicParameters(RelativeTime minInterarr) {
		this(minInterarr, null, null, null, null);
	}

	public SporadicParameters(RelativeTime minInterarr, RelativeTime cr,
			RelativeTime dr, AsyncEventHandler overrunHandler,
			AsyncEventHandler missHandler) {
		// A null deadline defaults to a copy of the minimum interarrival; for a 20 ms interarrival
		// the deadline is 20 ms.
		super(cr, ((dr != null) ? dr
				: ((minInterarr != null) ? new RelativeTime(minInterarr)
						: null)), overrunHandler, missHandler);
		setMinimumInterarrival(minInterarr);
		setMitViolationBehavior(mitViolationSave);
	}

	public boolean setIfFeasible(RelativeTime cr, RelativeTime dr) {
		if ((dr != null)
				&& ((dr.getMilliseconds() < 0 || dr.getNanoseconds() < 0) || ((dr
						.getMilliseconds() == 0) && (dr.getNanoseconds() == 0)))) {
			throw new IllegalArgumentException();
		}
		if ((cr != null)
				&& ((cr.getMilliseconds() < 0) || (cr.getNanoseconds() < 0))) {
			throw new IllegalArgumentException();
		}

		if (cr == null)
			cr = new RelativeTime(0, 0);
		// Unlike the superclass version, a null deadline is allowed and becomes a copy of
		// minInterarrival; rollback on IllegalAssignmentError works the same.
		if (dr == null)
			// if dr is null, set it to minInterarrival
			dr = new RelativeTime(minInterarrival);
		RelativeTime scost = cost;
		RelativeTime sdline = deadline;
		try {
			setCost(cr);
			setDeadline(dr);
		} catch (IllegalAssignmentError e) {
			setCost(scost);
			setDeadline(sdline);
			throw e;
		}
		return true;
	}

	public boolean setIfFeasible(RelativeTime minInterarrival, RelativeTime cr,
			RelativeTime dr) {
		// Applies cost, deadline and interarrival in that order with no rollback, so an exception
		// from a later setter leaves the earlier values set.
		setCost(cr);
		setDeadline(dr);
		setMinimumInterarrival(minInterarrival);
		return true;
	}

	public RelativeTime getMinimumInterarrival() {
		return minInterarrival;
	}

	public synchronized void setMinimumInterarrival(RelativeTime interarrival) {
		if (interarrival == null)
			throw new IllegalArgumentException();
		// The interarrival must be strictly positive, like a deadline, and is stored by reference.
		if ((interarrival.getMilliseconds() < 0)
				|| (interarrival.getNanoseconds() < 0)
				|| ((interarrival.getMilliseconds() == 0) && (interarrival
						.getNanoseconds() == 0)))
			throw new IllegalArgumentException();
		minInterarrival = interarrival;
		setMinimumInterarrival0(minInterarrival.getMilliseconds(),
				minInterarrival.getNanoseconds());
	}

	// Native Methods
	private static native void registerNatives();

	private native void initSporadicParameters();

	native void setMinimumInterarrival0(long m, int n);

	native void setMitViolationBehavior0(String s);

	void initParameters() {
		initSporadicParameters();
	}

	RelativeTime minInterarrival;

	String mitViolationBehavior;

	boolean isTrueAperiodicParameters() {
		return false;
	}
}
