/*
 * Holds a task's release cost and deadline plus its overrun and deadline-miss handlers, and pushes
 * each value into native per-task state through the setters. A subclass's initParameters may set
 * the native id _info; the constructor then sends every argument through the setters, so they get
 * the same checks. Swapping in a heap-allocated deadline-miss handler keeps the replaced one in a
 * heap list with an expiry date, and later swaps prune that list.
 */
package javax.realtime;

import java.util.Vector;

public abstract class ReleaseParameters implements Cloneable {

	// Constructors
	protected ReleaseParameters() {
		this(null, null, null, null);
	}

	protected ReleaseParameters(RelativeTime cost, RelativeTime deadline,
			AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {
		// initParameters must run before the setters; if it leaves _info at 0, the constructor
		// returns early, so all four fields stay null and nothing reaches the native side.
		initParameters();
		if (_info == 0)
			return;
		setCost(cost);
		setDeadline(deadline);
		setCostOverrunHandler(overrunHandler);
		setDeadlineMissHandler(missHandler);
	}

	// Cloning
	public Object clone() {
		try {
			// Copies cost and deadline so the clone can change them on its own; the handler
			// references stay shared.
			ReleaseParameters rp = (ReleaseParameters) super.clone();
			if (cost != null)
				rp.cost = (RelativeTime) cost.clone();
			if (deadline != null)
				rp.deadline = (RelativeTime) deadline.clone();
			return rp;
		} catch (CloneNotSupportedException e) {
		}
		// Reached only if super.clone fails, which implementing Cloneable rules out.
		throw new Error("Can't happen");
	}

	// Cost Methods
	public RelativeTime getCost() {
		return cost;
	}

	public AsyncEventHandler getCostOverrunHandler() {
		return overrunHandler;
	}

	public synchronized void setCost(RelativeTime cr) {
		// A null cost means zero cost; each component is checked separately, so 0 ms 0 ns is
		// accepted here.
		if (cr == null)
			cost = new RelativeTime(0, 0);
		else {
			if ((cr.getMilliseconds() < 0) || (cr.getNanoseconds() < 0))
				throw new IllegalArgumentException();
			cost = cr;
		}
		setCost0(cost.getMilliseconds(), cost.getNanoseconds());
	}

	public synchronized void setCostOverrunHandler(AsyncEventHandler h) {
		overrunHandler = h;
		setOverrunHandler0(overrunHandler);
	}

	// Deadline Methods
	public RelativeTime getDeadline() {
		return deadline;
	}

	public AsyncEventHandler getDeadlineMissHandler() {
		return missHandler;
	}

	public synchronized void setDeadline(RelativeTime dr) {
		if (dr == null) {
			throw new IllegalArgumentException();
		}
		// The deadline must be strictly positive: 0 ms 0 ns and any negative component are
		// rejected.
		if ((dr.getMilliseconds() < 0) || (dr.getNanoseconds() < 0)
				|| ((dr.getMilliseconds() == 0) && (dr.getNanoseconds() == 0)))
			throw new IllegalArgumentException();
		deadline = dr;
		setDeadline0(deadline.getMilliseconds(), deadline.getNanoseconds());
	}

	private Vector _oldDeadlineMissHandler;

	private Vector _oldDeadlineMissHandlerDates;

	static class oldHandler {
		public AsyncEventHandler _handler;

		public AbsoluteTime _date;

		public oldHandler() {
		}
	}

	public synchronized void setDeadlineMissHandler(AsyncEventHandler h) {
		AsyncEventHandler old = missHandler;
		missHandler = h;
		setDeadlineMissHandler0(missHandler);

		// Only handlers in heap memory trigger the bookkeeping, and the list itself is allocated
		// in heap memory.
		if ((h != null)
				&& MemoryArea.getMemoryArea(h) == HeapMemory.instance()) {
			if (_oldDeadlineMissHandler == null)
				try {
					_oldDeadlineMissHandler = (Vector) HeapMemory.instance()
							.newInstance(Vector.class);
				} catch (InstantiationException e1) {
					e1.printStackTrace();
				} catch (IllegalAccessException e1) {
					e1.printStackTrace();
				}
			else {
				// drop the entries whose date has passed
				AbsoluteTime now = Clock.getRealtimeClock().getTime();
				// removeElementAt shifts later entries down, so i-- makes the loop recheck the
				// same index.
				for (int i = 0; i < _oldDeadlineMissHandler.size(); i++) {
					Object o = _oldDeadlineMissHandler.get(i);
					if ((o != null) && ((oldHandler) o)._date.compareTo(now) < 0)
						_oldDeadlineMissHandler.removeElementAt(i--);
				}
				_oldDeadlineMissHandler.trimToSize();
			}
			oldHandler oh = new oldHandler();
			oh._handler = old;
			// Entries of sporadic parameters get the maximum date, so pruning never removes them.
			if (this instanceof SporadicParameters) {
				oh._date = new AbsoluteTime(Long.MAX_VALUE, 999999);
			} else
				try {
					oh._date = Clock.getRealtimeClock().getTime();
					// handler's date is now plus the deadline plus 5 min
					oh._date.add(deadline.relative(Clock.getRealtimeClock()), oh._date);
					oh._date.add(5 * 1000 * 60, 0, oh._date);
				} catch (ArithmeticException e2) {
					oh._date = new AbsoluteTime(Long.MAX_VALUE, 999999);
				}
			_oldDeadlineMissHandler.add(oh);
		}
	}

	public boolean setIfFeasible(RelativeTime cr, RelativeTime dr) {
		if ((dr == null)
				|| ((dr.getMilliseconds() < 0 || dr.getNanoseconds() < 0) || ((dr
						.getMilliseconds() == 0) && (dr.getNanoseconds() == 0)))) {
			throw new IllegalArgumentException();
		}
		if ((cr != null)
				&& ((cr.getMilliseconds() < 0) || (cr.getNanoseconds() < 0))) {
			throw new IllegalArgumentException();
		}

		if (cr == null)
			cr = new RelativeTime(0, 0);
		// If an IllegalAssignmentError escapes either setter, the previous values are restored and
		// the error is rethrown; otherwise the result is always true.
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

	// Members
	RelativeTime cost;

	RelativeTime deadline;

	AsyncEventHandler overrunHandler;

	AsyncEventHandler missHandler;

	// Native Methods
	private static native void registerNatives();

	private static native void initReleaseParametersClass();

	native void setCost0(long m, int n);

	native void setDeadline0(long m, int n);

	native void setOverrunHandler0(AsyncEventHandler h);

	native void setDeadlineMissHandler0(AsyncEventHandler h);

	// Id for per task control info, set by subclasses in initParameters
	long _info;

	long getInfoId() {
		return _info;
	}

	// Initialize subclass native info
	void initParameters() {
		// _info stays 0 unless a subclass override sets it, and 0 skips the constructor's setters.
		_info = 0;
	}

	boolean isTrueAperiodicParameters() {
		return false;
	}

	// Assigned scheduler
	Scheduler scheduler = null;

	static {
		// Native methods are registered before the class-level native initialization runs.
		registerNatives();
		initReleaseParametersClass();
	}
}
