/*
 * Timer that fires repeatedly at a set interval after its start time; a zero interval yields
 * aperiodic release parameters. The constructor lets the superclass set up start, clock and
 * handler, then applies the interval. setInterval checks it against a minimum read once from the
 * TimerMinInterval system property, then passes it to native code. createReleaseParameters builds
 * periodic parameters from the next fire time while running, and from the start time otherwise.
 */
package javax.realtime;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Properties;

public class PeriodicTimer extends Timer {

    static
    {
	  	registerTimerNatives();
    }
    
    public PeriodicTimer(HighResolutionTime start,
                        RelativeTime interval, 
			AsyncEventHandler handler) {
        this(start, interval, null, handler);
    }
  
    public PeriodicTimer(HighResolutionTime start,
			 RelativeTime interval,
			 Clock clock,
			 AsyncEventHandler handler)
    {
        super(start, clock, handler);
        // If the interval is rejected, the half-built timer is released through destroy before the
        // exception propagates.
        try {
            setInterval(interval);
        } catch(IllegalArgumentException e) {
            destroy();
            throw e;
        }
    }
    
    @Override
    public ReleaseParameters createReleaseParameters() {
	    // A destroyed timer cannot produce parameters.
	    if(_destroyed) {
            throw new IllegalStateException();
        }
        // A null or zero interval yields aperiodic parameters.
        if(interval == null) {
            return new AperiodicParameters();
        }
        if(interval.getMilliseconds() == 0 && 
           interval.getNanoseconds() == 0) {
            return new AperiodicParameters();
        }
        PeriodicParameters pp;
        // A running timer starts the parameters at its next fire time; if getFireTime throws
        // IllegalStateException, the stored start time is cloned instead. The interval is cloned
        // in every branch, so the parameters never share it with the timer.
        if(isRunning()) {
            try {
                pp = new PeriodicParameters(getFireTime(), 
                                (RelativeTime)interval.clone());
            } catch(IllegalStateException e) {
                pp = new PeriodicParameters((HighResolutionTime)_time.clone(),
                                (RelativeTime)interval.clone());
            }
        } else {
            pp = new PeriodicParameters((HighResolutionTime)_time.clone(),
                                (RelativeTime)interval.clone());
        }
        return pp;
    }
    
    public RelativeTime getInterval() {
        return interval;
    }
    
    public void setInterval(RelativeTime interval) {
	    if(_destroyed) {
            throw new IllegalStateException();
        }
        // Null is taken as zero, and zero is exempt from the minimum check; any negative part, or
        // a nonzero value below _minInterval, throws IllegalArgumentException. With the default
        // minimum of 50000 ns, 0 is accepted, 30 microseconds is rejected and 1 ms is accepted.
        if(interval == null) {
            interval = new RelativeTime(0, 0);
        } else {
            if(interval.getMilliseconds() < 0 ||
               interval.getNanoseconds() < 0) {
                throw new IllegalArgumentException();
            }
    	    if (interval.compareTo(_minInterval) < 0 &&
                !(interval.getMilliseconds() == 0 &&
                  interval.getNanoseconds() == 0)) {
	            throw new IllegalArgumentException("Requested interval is less than TimerMinInterval");
            }
        }
        // The given object is stored and its parts pushed to native code.
        this.interval = interval;
        setInterval0(this.interval.getMilliseconds(), this.interval.getNanoseconds());
    }
    
    private static native void registerTimerNatives();
    private native void setInterval0(long millis, int nanos);
    
    private RelativeTime interval;

    private static RelativeTime _minInterval;
    
    // Read the minimum interval from the system properties.
    static {
        // Read once under doPrivileged so a security manager does not block the property read; the
        // value is in nanoseconds, and a missing, unparsable or non-positive value keeps the 50000
        // default.
        _minInterval = 
            (RelativeTime)
            AccessController.doPrivileged(
                new PrivilegedAction() {
                    public Object run() {
                        String intervalname = "TimerMinInterval";
                        Properties p = System.getProperties();
                        String intervalvalue = p.getProperty(intervalname);
                        // default interval is 50 microseconds
                        int interval = 50000;
                        if (intervalvalue != null) {
                            try {
                                int value = Integer.parseInt(intervalvalue, 10);
                                if (value > 0) {
                                    interval = value;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                        long millis = 0;
                        int nanos = interval;
                        // Values of a millisecond or more are split into milliseconds plus
                        // remaining nanoseconds: 2500000 gives 2 ms plus 500000 ns, while 50000
                        // stays 0 ms plus 50000 ns.
                        if (interval >= 1000000) {
                            millis = interval / 1000000;
                            nanos = interval % 1000000;
                        }
                        return new RelativeTime(millis, nanos);
                    }
                });
    }
    
}
