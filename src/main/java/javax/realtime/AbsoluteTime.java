package javax.realtime;

/**
 * A point in time, as (milliseconds, nanoseconds) since the epoch of its clock. As for
 * RelativeTime, two-operand operations need the very same Clock object, and the constructors map a
 * null clock to the realtime clock.
 */
public class AbsoluteTime extends HighResolutionTime {

    public AbsoluteTime() {
	this(0L, 0, null);
    }

    public AbsoluteTime(Clock clock) {
	this(0L, 0, clock);
    }

    public AbsoluteTime(long millis, int nanos) {
	this(millis, nanos, null);
    }

    public AbsoluteTime(long millis, int nanos, Clock clock) {
	milliseconds = millis;
	nanoseconds = nanos;
	if (clock == null) {
            this.clock = Clock.getRealtimeClock();
        }
	else {
            this.clock = clock;
        }
	// Rejects values that normalize reports it cannot represent.
	if (!normalize()) {
            throw new IllegalArgumentException();
        }
    }

    public AbsoluteTime absolute(Clock clock) {
	return absolute(clock, null);
    }

    // This time is already absolute: the value is copied, and only the clock association changes.
    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
	if (clock == null) {
            clock = Clock.getRealtimeClock();
        }
	if (dest == null) {
            dest = new AbsoluteTime(0, 0, clock);
        }
        else {
	    dest.clock = clock;
        }
	dest.milliseconds = this.milliseconds;
	dest.nanoseconds = this.nanoseconds;
	return dest;
    }

    public AbsoluteTime add(long millis, int nanos) {
	return add(millis, nanos, null);
    }

    /**
     * Adding raw milliseconds and nanoseconds involves no clock, so no clock check is made, and
     * the result takes this time's clock.
     */
    public AbsoluteTime add(long millis, int nanos, AbsoluteTime dest) {
	if (dest == null) {
            dest = new AbsoluteTime(0, 0, clock);
        }
	return (AbsoluteTime)add_impl(millis, nanos, dest);
    }

    public AbsoluteTime add(RelativeTime time) {
	return add(time, null);
    }

    public AbsoluteTime add(RelativeTime time, AbsoluteTime dest) {
	// The clocks must be the very same object; equal but distinct Clock instances are rejected.
	if (time == null || time.clock != clock) {
            throw new IllegalArgumentException();
        }
	if (dest == null) {
            dest = new AbsoluteTime(0, 0, clock);
        }
	return (AbsoluteTime)add_impl(time.milliseconds, time.nanoseconds, dest);
    }

    // The interval from the given clock's current time to this time.
    public RelativeTime relative(Clock clock) {
	return relative(clock, null);
    }

    /**
     * The clock's current time is read first, then this value is copied into dest and reduced by
     * that time. For example, this = (1500 ms, 0 ns) and now = (1000 ms, 250000 ns) give 499.75
     * ms.
     */
    public RelativeTime relative(Clock clock, RelativeTime dest) {
	if (clock == null) {
            clock = Clock.getRealtimeClock();
        }
	AbsoluteTime now = clock.getTime();
	if (dest == null) {
            dest = new RelativeTime(0, 0, clock);
        }
        else {
	    dest.clock = clock;
        }
	dest.milliseconds = this.milliseconds;
	dest.nanoseconds = this.nanoseconds;
	return (RelativeTime)dest.subtract_impl(now.milliseconds, now.nanoseconds, dest);
    }

    public RelativeTime subtract(AbsoluteTime time) {
	return subtract(time, null);
    }

    /**
     * The difference of two instants is an interval, so the result is a RelativeTime on the shared
     * clock.
     */
    public RelativeTime subtract(AbsoluteTime time, RelativeTime dest) {
	if (time == null || time.clock != clock) {
            throw new IllegalArgumentException();
        }
	if (dest == null) {
            dest = new RelativeTime(0, 0, clock);
        }
	return (RelativeTime)subtract_impl(time.milliseconds, time.nanoseconds, dest);
    }

    public AbsoluteTime subtract(RelativeTime time) {
	return subtract(time, null);
    }

    /**
     * An instant minus an interval is another instant on the same clock.
     */
    public AbsoluteTime subtract(RelativeTime time, AbsoluteTime dest) {
	if (time == null || time.clock != clock) {
            throw new IllegalArgumentException();
        }
	if (dest == null) {
            dest = new AbsoluteTime(0, 0, clock);
        }
	return (AbsoluteTime)subtract_impl(time.milliseconds, time.nanoseconds, dest);
    }

    public String toString() {
	return new String("(" + milliseconds + " ms, " + nanoseconds + " ns)");
    }

    /**
     * Blocks on obj until this instant or until it is notified.
     */
    void highResWait(java.lang.Object obj) throws InterruptedException {
	abswait0(obj, milliseconds, nanoseconds);
    }

    void highResWait(Clock ck, java.lang.Object obj) throws InterruptedException {
	// The wait runs to this instant whatever the clock: abswait0 reads the realtime clock.
	abswait0(obj, milliseconds, nanoseconds);
    }
}
