/*
 * Holds a time as milliseconds plus nanoseconds, tagged with a Clock, and gives subclasses shared
 * arithmetic, comparison and waiting. add_impl and subtract_impl write into a caller-supplied
 * destination and check each part for signed overflow. They then call normalize, which keeps
 * nanoseconds below one millisecond in size and of the same sign as milliseconds. compareTo and
 * equals depend on that normalized form and on a matching clock and concrete class, and
 * waitForObject hands timed waits to the subclass's highResWait.
 */
package javax.realtime;

public abstract class HighResolutionTime implements Comparable, Cloneable {
    public static void waitForObject(Object target,
				     HighResolutionTime time)
      throws InterruptedException {
        if (target == null) {
	    throw new NullPointerException();
	}
	
	// A null time waits with no timeout; otherwise the subclass decides how the time is waited on.
	if (time == null) {
	    target.wait();
	} else {
	    time.highResWait(target);
	}
    }

    HighResolutionTime() {
	milliseconds = 0;
	nanoseconds = 0;
	clock = null;
    }

    public abstract AbsoluteTime absolute(Clock cl);

    public abstract AbsoluteTime absolute(Clock cl,
					  AbsoluteTime dest);

    abstract void highResWait(Object target)
      throws InterruptedException;

    abstract void highResWait(Clock clk,
			      Object target)
      throws InterruptedException;
    
    AbsoluteTime convertToThreadAllocatedAbsolute() {
	RealtimeThread thread = RealtimeThread.currentRealtimeThread();
	return absolute(Clock.getRealtimeClock(),
			thread.preallocatedAbsoluteTime);
    }

    /*
     * Adjust milliseconds and nanoseconds so they have the same sign (or are 0).
     * Returns false on overflow of milliseconds.
     */
    boolean normalize() {
	long additionalMilliseconds;
	long oldMilliseconds = milliseconds;
	// Example: 1 ms and -2,300,000 ns gives -2 extra ms, so -1 ms and -300,000 ns. Adding a
	// negative amount must not raise milliseconds, so a rise means the value wrapped around.
	if (nanoseconds <= -MILLI_IN_NANO) {
	    additionalMilliseconds = nanoseconds/MILLI_IN_NANO;
	    milliseconds += additionalMilliseconds;
	    nanoseconds -= additionalMilliseconds*MILLI_IN_NANO;
	    if (milliseconds > oldMilliseconds) {
		return false;
	    }
	} else if (nanoseconds >= MILLI_IN_NANO) {
	    // Example: 5 ms and 2,500,000 ns becomes 7 ms and 500,000 ns.
	    additionalMilliseconds = nanoseconds/MILLI_IN_NANO;
	    milliseconds += additionalMilliseconds;
	    nanoseconds -= additionalMilliseconds*MILLI_IN_NANO;
	    if (milliseconds < oldMilliseconds) {
		return false;
	    }	    
	}
	// Java division truncates toward zero, so the steps above can leave mixed signs; borrowing one
	// millisecond fixes that, for example 3 ms and -200,000 ns becomes 2 ms and 800,000 ns.
	if (milliseconds < 0 && nanoseconds > 0 || 
	    milliseconds > 0 && nanoseconds < 0) {   // sign difference
	    if (milliseconds > 0) {
		milliseconds--;
		nanoseconds += MILLI_IN_NANO;
		if (milliseconds > oldMilliseconds) {
		    return false;
		    
		}
	    } else {
		milliseconds++;
		nanoseconds -= MILLI_IN_NANO;
		if (milliseconds < oldMilliseconds) {
		    return false;
		    
		}
	    }
	}
	return true;
    }

    HighResolutionTime subtract_impl(long ms, int ns, HighResolutionTime dest){
	dest.clock = clock;
	long oldMilliseconds = milliseconds;
	int oldNanoseconds = nanoseconds;
	// Subtraction can only overflow when the operands have opposite signs, so only those cases
	// compare against the old value: a positive minus a negative must not come out smaller.
	dest.milliseconds = milliseconds - ms;
  	if (milliseconds > 0 && ms < 0) {
	    if (dest.milliseconds < oldMilliseconds) {
		throw new ArithmeticException();
	    }
	} else if (milliseconds < 0 && ms > 0) {
	    if (dest.milliseconds > oldMilliseconds) {
		throw new ArithmeticException();
	    }
	}
	// nanoseconds is an int, so the same opposite-sign check guards its subtraction before
	// normalize folds any excess into milliseconds.
	dest.nanoseconds = nanoseconds - ns;
	if (nanoseconds > 0 && ns < 0) {
	    if (dest.nanoseconds < oldNanoseconds) {
		throw new ArithmeticException();
	    }
	} else if (nanoseconds < 0 && ns > 0) {
	    if (dest.nanoseconds > oldNanoseconds) {
		throw new ArithmeticException();
	    }
	}
        if (!dest.normalize()) {
	    throw new ArithmeticException();
	}
	return dest;
    }

    HighResolutionTime add_impl( long ms, int ns, HighResolutionTime dest ) {
	dest.clock = clock;
	long oldMilliseconds = milliseconds;
	int oldNanoseconds = nanoseconds;
	// Addition can only overflow when both operands share a sign; a sum of two positives that is
	// smaller than the start has wrapped.
	dest.milliseconds = milliseconds + ms;
	if (milliseconds > 0 && ms > 0) {
	    if (dest.milliseconds < oldMilliseconds) {
		throw new ArithmeticException();
	    }
	} else if (milliseconds < 0 && ms < 0) {
	    if (dest.milliseconds > oldMilliseconds) {
		throw new ArithmeticException();
	    }
	}
    	dest.nanoseconds = nanoseconds + ns;
	if (nanoseconds > 0 && ns > 0) {
	    if (dest.nanoseconds < oldNanoseconds) {
		throw new ArithmeticException();
	    }
	} else if (nanoseconds < 0 && ns < 0) {
	    if (dest.nanoseconds > oldNanoseconds) {
		throw new ArithmeticException();
	    }
	}
	if (!dest.normalize()) {
	    throw new ArithmeticException();
	}
	return dest;
    }

    public abstract RelativeTime relative(Clock cl);

    public abstract RelativeTime relative(Clock cl,
					  RelativeTime dest);

    public Object clone() {
	try {
	    return super.clone();
	} catch (CloneNotSupportedException e) {
	    throw new InternalError();
	}
    }

    public int compareTo(HighResolutionTime time) {
	// Times on different clocks, or of different concrete classes, are not ordered. The clock test
	// comes first, so a null argument or a foreign clock throws IllegalArgumentException before
	// the class is checked.
	if (time == null || time.clock != this.clock) {
	    throw new IllegalArgumentException();
	}

	if (time.getClass() != this.getClass()) {
	    throw new ClassCastException();
	}

	// Comparing milliseconds and then nanoseconds gives the right order only for normalized
	// values, which set and the arithmetic helpers produce.
	if (time.milliseconds > this.milliseconds) {
	    return -1;
	} else if (time.milliseconds < this.milliseconds) {
	    return 1;
	} else if (time.nanoseconds > this.nanoseconds) {
	    return -1;
	} else if (time.nanoseconds < this.nanoseconds) {
	    return 1;
	}
	
	return 0;
    }
    
    /**
     * Comparable entry point; an argument that is not a HighResolutionTime throws
     * ClassCastException from the cast.
     */
    public int compareTo(Object object) {
	return compareTo((HighResolutionTime) object);
    }

    public boolean equals(HighResolutionTime time) {
	return (this.milliseconds == time.milliseconds &&
		this.nanoseconds == time.nanoseconds &&
		this.clock == time.clock &&
		this.getClass() == time.getClass());
    }

    public boolean equals(Object object) {
	// Only the exact same class matches, so instances of different subclasses with equal fields
	// are unequal.
	if (object.getClass() != this.getClass()) {
	    return false;
	}
	
	HighResolutionTime time = (HighResolutionTime) object;
	
	return (this.milliseconds == time.milliseconds &&
		this.nanoseconds == time.nanoseconds &&
		this.clock == time.clock);
    }

    public Clock getClock() {
	return clock;
    }

    public final long  getMilliseconds() {
	return milliseconds;
    }

    public final int getNanoseconds() {
	return nanoseconds;
    }
    
    public int hashCode() {
	// Mixes the low 32 bits of milliseconds with nanoseconds; times that are equal have identical
	// fields and so equal hashes.
	return (int) milliseconds ^ nanoseconds;
    }
    
    /**
     * The clock is copied as well, so this object takes on the other time's clock.
     */
    public void set(HighResolutionTime time) {
	if(time == null) {
	    throw new IllegalArgumentException();
	} else if (time.getClass() != this.getClass()) {
	    throw new ClassCastException();
	} else {
	    milliseconds = time.milliseconds;
	    nanoseconds = time.nanoseconds;
	    clock = time.clock;
	}
    }

    public void set(long millis) {
	set(millis, 0);
    }

    public void  set(long millis, int nanos) {
	// The raw values are stored before normalizing, so set(1, 1500000) leaves 2 ms and 500,000 ns.
	// When normalize reports overflow, IllegalArgumentException is thrown with the fields already
	// changed.
	this.milliseconds = millis;
	this.nanoseconds = nanos;
        if (!normalize()) {
	    throw new IllegalArgumentException();
	}
    }

    static native void abswait0(Object obj, long millis, int nanos);
    private static native void registerNatives();
    
    static native void relwait0(Object obj, long millis, int nanos);


    /**
     * Nanoseconds in one millisecond; normalize keeps the size of nanoseconds below this.
     */
    private static final long MILLI_IN_NANO = 1000000;
    
    long milliseconds;
    int nanoseconds;
    Clock clock;
    static {
	registerNatives();
    }
}
