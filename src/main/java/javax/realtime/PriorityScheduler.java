package javax.realtime;

/**
 * This class provides facilities to access information about the default
 * priority scheduler.
 */
public class PriorityScheduler extends Scheduler {

    private static native int getMaxAppRTPriority();    

    static PriorityScheduler defaultScheduler;
    public final static int MAX_PRIORITY;
    public final static int MIN_PRIORITY;

    private static native void registerNatives();
    static {
        registerNatives();
        // Must be assigned before MIN_PRIORITY, which reads it through instance().
        defaultScheduler = new PriorityScheduler();
        // registerNatives has run by now, which this native call follows.
        MAX_PRIORITY = getMaxAppRTPriority();
        MIN_PRIORITY = instance().getMinPriority();
    }

    
    protected PriorityScheduler() {
    }

    /**
     * Gets the default priority scheduler.
     *
     * @return the default PriorityScheduler instance.
     */
    public static PriorityScheduler instance() {
        return defaultScheduler;
    }

    
    /**
     * Gets the maximum priority value for the schedulable object.
     *
     * @return An int that is the maximum priority value.
     */
    public int getMaxPriority() {
        return MAX_PRIORITY;
    }
    
    /**
     * Gets the maximum priority value for a schedulable object.
     *
     * @param schedulable The schedulable object whose maximum priority value
     * is to be returned.
     *
     * @return An int that is the maximum priority value for the schedulable
     * object.
     *
     * @throws IllegalArgumentException if the schedulable object is not
     * scheduled by a <code>PriorityScheduler</code>.
     */
    public static int getMaxPriority(Thread schedulable) {
        // Null means the default scheduler's bound. A plain Thread that is not Schedulable gets
        // its group's maximum, or Thread.MAX_PRIORITY when it has no group.
        if (schedulable == null) {
            return MAX_PRIORITY;
        } 
        if (schedulable instanceof Schedulable) {
            Scheduler s = ((Schedulable)schedulable).getScheduler();
            if (s instanceof PriorityScheduler) {
                return MAX_PRIORITY;
            }
            throw new IllegalArgumentException();
        }
        ThreadGroup g = schedulable.getThreadGroup();
        return ( (g != null) ? g.getMaxPriority() : Thread.MAX_PRIORITY ); 	    
    }

    /**
     * Gets the minimum priority value for the schedulable object.
     *
     * @return An int that is the minimum priority value.
     */
    public int getMinPriority() {
        // Fixed value; MIN_PRIORITY takes it during class initialization.
        return 11;
    }

    /**
     * Gets the minimum priority value for the schedulable object.
     *
     * @param schedulable the schedulable object of the <code>PriorityScheduler</code>
     *
     * @return an int that is the minimum priority value.
     *
     * @throws IllegalArgumentException if the schedulable object is not
     * scheduled by a <code>PriorityScheduler</code>.
     */
    public static int getMinPriority(Thread schedulable) {
        if (schedulable == null) {
            return MIN_PRIORITY;
        } 
        if (schedulable instanceof Schedulable) {
            Scheduler s = ((Schedulable)schedulable).getScheduler();
            if (s instanceof PriorityScheduler) {
                return MIN_PRIORITY;
            }
            throw new IllegalArgumentException();
        }
        // Plain threads always get Thread.MIN_PRIORITY; unlike getMaxPriority, the thread group is
        // not consulted.
        return Thread.MIN_PRIORITY;
    }

    /**
     * Gets the default priority value.
     *
     * @return An int that is the default priority value.
     */
    public int getNormPriority() {
        // One third of the range above the minimum, rounded down by integer division; if
        // MAX_PRIORITY were 98, this gives (98 - 11) / 3 + 11 = 29 + 11 = 40.
        return (MAX_PRIORITY - MIN_PRIORITY)/3 + MIN_PRIORITY;
    }
    
    /**
     * Gets the default priority value for an object.
     *
     * @param schedulable the schedulable object of the <code>PriorityScheduler</code>
     * whose default priority value is returned.
     *
     * @return An int that is the default priority value.
     *
     * @throws IllegalArgumentException if the schedulable object is not
     * scheduled by a <code>PriorityScheduler</code>.
     */
    public static int getNormPriority(Thread schedulable) {
        if (schedulable == null) {
            return instance().getNormPriority();
        } 
        if (schedulable instanceof Schedulable) {
            Scheduler s = ((Schedulable)schedulable).getScheduler();
            if (s instanceof PriorityScheduler) {
                // The same formula as the instance getNormPriority; the two must be kept in step.
                return (MAX_PRIORITY - MIN_PRIORITY)/3 + MIN_PRIORITY;
            }
            throw new IllegalArgumentException();
        }
        return Thread.NORM_PRIORITY;
        
    }

    /**
     * This method is always true because there is no schedulability analysis
     * in the <code>PriorityScheduler</code> class.
     *
     * @return always true.
     */
    public boolean isFeasible() {
        return true;
    }

    /**
     * Sets the Schedulable object to reference this scheduler, using the
     * default processing group parameters.
     *
     * @return false if the release parameters are truly aperiodic;
     * otherwise true.
     *
     * @param schedulable the <code>Schedulable</code> object that is to be set
     * to reference this scheduler.
     *
     * @param release release parameter object.
     *
     * @param memory memory parameter object.
     *
     */
    public boolean setIfFeasible(Schedulable schedulable,
			      ReleaseParameters release,
			      MemoryParameters memory) {
        return setIfFeasible(schedulable, release, memory, null);
    }

    /**
     * Sets the scheduling attributes of a schedulable object to
     * reference this scheduler, using the default scheduling parameters.
     *
     * @return false if the release parameters are truly aperiodic;
     * otherwise true.
     *
     * @param schedulable the <code>Schedulable</code> object that is being
     * integrated with the generalized parameter objects.
     *
     * @param release the <code>ReleaseParameters</code> object associated with
     * <code>schedulable</code>; <code>null</code> means the default.
     *
     * @param memory the <code>MemoryParameters</code> object associated with
     * <code>schedulable</code>; <code>null</code> means the default.
     *
     * @param group the <code>ProcessingGroupParameters</code> object associated
     * with <code>schedulable</code>; <code>null</code> means the default.
     *
     * @throws IllegalArgumentException if schedulable is null.
     */
    public boolean setIfFeasible(Schedulable schedulable,
			      ReleaseParameters release,
			      MemoryParameters memory,
                              ProcessingGroupParameters group) {
        return setIfFeasible(schedulable, null, release, memory, group);
    }

    /**
     * Sets the scheduling attributes of a schedulable object to reference
     * this scheduler. Null parameters are replaced by the defaults.
     *
     * @param schedulable the schedulable object.
     * @param sched the scheduling parameters.
     * @param release the release parameters.
     * @param memory the memory parameters.
     * @param group the processing group parameters.
     *
     * @return false if the release parameters are truly aperiodic;
     * otherwise true.
     */
    public boolean setIfFeasible(Schedulable schedulable, 
                                 SchedulingParameters sched,
                                 ReleaseParameters release,
                                 MemoryParameters memory,
                                 ProcessingGroupParameters group) {
        if (schedulable == null) {
            throw new IllegalArgumentException();
        }
	if (release == null) {
            release = getDefaultReleaseParameters();
        }
	// A null release is replaced before this test, so the default release parameters are tested
	// too; on false the schedulable is left unchanged.
	if (release.isTrueAperiodicParameters()) {
	    System.out.println(release);
	    return false;
	}
        if (sched == null) {
            sched = getDefaultSchedulingParameters();
        }
        if (release == null) {
            release = getDefaultReleaseParameters();
        }
	if (memory == null) {
	    memory = getDefaultMemoryParameters();
	}
	if (group == null) {
	    group = getDefaultProcessingGroupParameters();
	}
	// All four parameter objects are non-null here.
	schedulable.setScheduler(this, sched, release, memory, group);
	return true;
    }
    
    /**
     * Adds the schedulable to the feasibility set. The schedulable must be
     * associated with this scheduler.
     *
     * @param schedulable the <code>Schedulable</code> object that is to be added
     * to the feasibility analysis.
     *
     * @return the result of the schedulable's own addToFeasibility.
     *
     * @throws IllegalArgumentException if schedulable is null or is not
     * associated with this scheduler.
     */
    protected synchronized boolean addToFeasibility(Schedulable schedulable) {
        if (schedulable == null) {
            throw new IllegalArgumentException();
        }
	// A schedulable with a different scheduler is an error here, but removeFromFeasibility returns
	// false for it instead.
	if (schedulable.getScheduler() != this) {
	    throw new IllegalArgumentException();
	}
	return schedulable.addToFeasibility();
    }

    /**
     * Removes a <code>Schedulable</code> from the feasibility set of this
     * scheduler.
     *
     * @param schedulable the schedulable object to be removed.
     *
     * @return false if schedulable is not associated with this scheduler;
     * otherwise the result of the schedulable's own removeFromFeasibility.
     */
    protected boolean removeFromFeasibility(Schedulable schedulable) {
        if (schedulable == null) {
            throw new IllegalArgumentException();
        }
	if (schedulable.getScheduler() != this) {
	    return false;
	}
	return schedulable.removeFromFeasibility();
    }

    /**
     * Not supported by this scheduler.
     *
     * @param schedulable the schedulable to be run.
     *
     * @throws UnsupportedOperationException always.
     */
    public void fireSchedulable(Schedulable schedulable) {
    	throw new UnsupportedOperationException();
    }
    
    /**
     * Gets the policy name for this scheduler.
     */
    public String getPolicyName() {
        return "Fixed Priority";
    }

    static Scheduler getDefaultPriorityScheduler() {
        return instance();
    }
    
    ReleaseParameters getDefaultReleaseParameters() {
        // A new object on every call.
        return new AperiodicParameters(null, null, null, null);
    }

    SchedulingParameters getDefaultSchedulingParameters() {
        // A new object on every call; its scheduler is not set, so its later setPriority calls are
        // not range-checked.
        return new PriorityParameters(getNormPriority());
    }

    void accept(SchedulingParameters p) {
        PriorityParameters pp = null;
        try {
            // A non-PriorityParameters argument is reported as IllegalArgumentException rather
            // than ClassCastException.
            pp = (PriorityParameters)p;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException();
        }
        if ((pp.getPriority() <  getMinPriority()) || 
	    (pp.getPriority() >  getMaxPriority())) {
	    throw new IllegalArgumentException();
        }
    }
    
    void accept(ReleaseParameters p) {
        // Only periodic parameters are checked; any other release parameters are accepted as they
        // are.
        if (p instanceof PeriodicParameters) {
            PeriodicParameters pp = (PeriodicParameters)p;
            acceptPeriodicParameters(pp.getPeriod(), pp.getDeadline());
        }
    }
    
    void acceptPeriodicParameters(RelativeTime period, RelativeTime deadline) {
        // A deadline equal to the period is accepted, and so is a null deadline.
        if ((deadline != null) && (deadline.compareTo(period) > 0)) {
	    throw new IllegalArgumentException();
	} 
    }
}
