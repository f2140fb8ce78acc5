/*
 * Holds a schedulable's priority and mirrors each change into native state through setPriority0.
 * setPriority checks the range only after setScheduler has supplied a PriorityScheduler. A count
 * of registered schedulables is kept under the object's lock.
 */
package javax.realtime;

public class PriorityParameters extends SchedulingParameters {
    
    int priority;    
    private int _registeredSchedulable = 0;
    PriorityScheduler _scheduler = null;

    public PriorityParameters (int priority) {
	if (!(this instanceof ImportanceParameters)) {
	    // ImportanceParameters is left uninitialized here.
	    initPriorityParameters(priority);
	    setPriority(priority);
	}
    }
    
    public int getPriority() {
	return priority;
    }

    public synchronized void setPriority(int priority) {
	// With no scheduler set, as right after construction, any int is accepted. With a
	// PriorityScheduler whose getMinPriority is 11, a priority of 10 is rejected.
	if (_scheduler != null) {
	    if (priority < _scheduler.getMinPriority() 
		     || priority > _scheduler.getMaxPriority()) {
		throw new IllegalArgumentException("Priority out of range");
	    }
	}
	this.priority = priority;
	setPriority0(priority);
    }
    
    public String toString() {
        return Integer.toString(priority);
    }
    
    private static native void registerNatives();
    
    private native void initPriorityParameters(int priority);
    private native void setPriority0(int priority);

    static {
        registerNatives();
    }
    
    /**
     * The copy starts with no scheduler and a zero registration count.
     */
    SchedulingParameters copy() {
	return new PriorityParameters(priority);
    }

    synchronized void registerSchedulable() {
	_registeredSchedulable++;
    }

    synchronized void unregisterSchedulable() {
	_registeredSchedulable--;
    }

    void setScheduler(PriorityScheduler scheduler) {
	_scheduler = scheduler;
    }
    
}
