/*
 * Provides one realtime clock: a private ClockImpl created in the class initializer after natives
 * are registered, and returned by getRealtimeClock. ClockImpl reads time and resolution through
 * native fill methods, reports a zero epoch offset and refuses setResolution.
 */
package javax.realtime;

public abstract class Clock {
    private static class ClockImpl extends Clock {
	ClockImpl() {
	}

	public RelativeTime getEpochOffset() {
	    return new RelativeTime(0L, 0, this);
	}

	public RelativeTime getResolution() {
	    RelativeTime r = new RelativeTime(this);
	    fillResolution(r);
	    return r;
	}

	public void setResolution(RelativeTime time) {
	    throw new UnsupportedOperationException();
	}

	public AbsoluteTime getTime(AbsoluteTime time) {
	    // A null destination yields null rather than an exception; otherwise the given object is
	    // filled and tagged with this clock.
	    if (time == null) {
		return null;
	    }
	    else { 
		fillTime(time);
		time.clock = this;
		return time;
	    }
	}

	public AbsoluteTime getTime() {
	    // Passing this to the constructor ties the new time to this clock before fillTime writes
	    // the value.
	    AbsoluteTime t = new AbsoluteTime(this);
	    fillTime(t);
	    return t;
	}
    }

    public Clock() {
    }

    public abstract RelativeTime getEpochOffset();

    public static Clock getRealtimeClock() {
	return realTimeClock;
    }
    
    public abstract RelativeTime getResolution();

    public abstract void setResolution(RelativeTime resolution);
    
    public abstract AbsoluteTime getTime(AbsoluteTime time);

    public abstract AbsoluteTime getTime();

    private static native void fillTime(AbsoluteTime time);

    private static native void fillResolution(RelativeTime resolution);

    static native void registerNatives();

    private static ClockImpl realTimeClock;
    static {
	registerNatives();
	realTimeClock = new ClockImpl();
    }

}
