/*
 * Scheduling parameter base whose clone delegates to the subclass copy; _info holds a native id.
 */
package javax.realtime;

public abstract class SchedulingParameters implements Cloneable {
	protected SchedulingParameters() {
	}

	public Object clone() {
		return copy();
	}

	long _info;

	long getInfoId() {
		return _info;
	}

	// Clone support
	abstract SchedulingParameters copy();
}
