package javax.realtime;

/**
 * An object of this class is used to represent all those properties common to
 * a group of scheduling objects, e.g. period, cost and deadline.  An instance
 * of this class is associated with an instance of the {@link Schedulable}
 * interface when the latter is registered to be managed by a processing group.
 * <p>
 * ProcessingGroupParameters also define a watchdog time point  for detecting
 * processing group overrun and a deadline miss.  If the group overrun is
 * reached before the group is deemed complete, the first (overrun) handler
 * will be fired.  If the absolute deadline passes before the group is
 * completed, then the second (deadline miss) handler will be fired.
 */
public class ProcessingGroupParameters implements Cloneable {
    /****************************************************************************
     * Start Native Code Interface                                              *
     *                                                                          *
     * These are used by the native code.                                       *
     ****************************************************************************/
    private static native void registerNatives();
    private native void initProcessingGroupParameters();
    native void setPeriod0(long millis, int nanos);
    native void setStart0(long millis, int nanos, boolean abs);
    native void setCost0(long millis, int nanos) ;
    native void setDeadline0(long millis, int nanos);
    native void setOverrunHandler0(AsyncEventHandler overrun);
    native void setDeadlineMissHandler0(AsyncEventHandler missHandler);        

    /**
     * Handle of the native counterpart of this object.
     */

    long _info;

    /**
     * The start time. This is set to a zero relative time if a null start
     * was given.
     */
    HighResolutionTime start;
    RelativeTime period;
    RelativeTime cost;
    RelativeTime deadline;
    AsyncEventHandler overrunHandler;
    AsyncEventHandler missHandler;

    // Startup
    static { 
	registerNatives(); 
    }

    /**
     * Creates a {@link ProcessingGroupParameters} object.
     * <p>
     * A null start is replaced by a zero relative time and a null deadline
     * by the period. A null period or cost is rejected.
     *
     * @param start The start time of the group.
     * @param period The period of the group.
     * @param cost The expected CPU resource requirement of the group.
     * @param deadline The deadline of the group, relative to the start time.
     * @param overrunHandler The handler to fire if the cost expires while
     * the group is active.
     * @param missHandler The handler to fire if the deadline expires while the
     * group is active.
     */
    public ProcessingGroupParameters(HighResolutionTime start,
				     RelativeTime period,
				     RelativeTime cost, 
				     RelativeTime deadline, 
				     AsyncEventHandler overrunHandler, 
				     AsyncEventHandler missHandler) { 
	super();
	// Must run before the setters, which push values to the native side.
	initProcessingGroupParameters();
	// A null start becomes a zero relative time.
	this.setStart(start);
	// Period is set before deadline because setDeadline reads it: a null deadline becomes a copy
	// of the period, and a non-null one is checked against it.
	this.setPeriod(period);
	// A null cost is rejected here, so construction fails without one.
	this.setCost(cost);
	this.setDeadline(deadline);	    
	this.setCostOverrunHandler(overrunHandler);	
	this.setDeadlineMissHandler(missHandler);
    }

    public Object clone() {
	ProcessingGroupParameters newObj;
	try {
	    // Cannot fail, since this class implements Cloneable.
	    newObj = (ProcessingGroupParameters)super.clone();
	} catch (CloneNotSupportedException e) {
	    // Won't happen!
	    throw new UnsupportedOperationException();
	}
	
	// The time fields are copied one by one. Both handlers and _info keep the same values as in
	// the source.
	if (this.start != null)
	    newObj.start = (HighResolutionTime)this.start.clone();
	if (this.period != null)
	    newObj.period = (RelativeTime)this.period.clone();
	if (this.cost != null)
	    newObj.cost = (RelativeTime)this.cost.clone();
	if (this.deadline != null)
	    newObj.deadline = (RelativeTime)this.deadline.clone();
	
	return newObj;
    }

    /**
     * Gets the cost (i.e. CPU-time required for execution) that had been
     * assigned to a ProcessingGroup using this object. No parameter object is
     * created.
     *
     * @return a RelativeTime representing the cost of this processing group.
     * <p>
     * The method does not return a new object, so objects of this class are
     * shared by those ProcessingGroups that shared this object.
     */
    public RelativeTime getCost() {
	return this.cost;
    }

    /**
     * Gets the overrunHandler that had been assigned to a ProcessingGroup
     * using this object. No parameter object is created. The method does not
     * return a new object, so objects of this class are shared by those Pro-
     * cessingGroups that shared this object.
     *
     * @return an AsyncEventHandler representing the overrunHandler. This will
     * be the AsyncEventHandler that is fired when this group runs overtime (ie
     * more than its cost) during an execution period.
     */
    public AsyncEventHandler getCostOverrunHandler() {
	return this.overrunHandler;
    }

    /**
     * Gets the deadline time that had been assigned to a ProcessingGroup using
     * this object. No parameter object is created. The method does not return
     * a new object, so objects of this class are shared by those Processing-
     * Groups that shared this object.
     *
     * @return a RelativeTime instance representing the deadline of this
     * processing group. The RelativeTime value is relative to the start time
     * of each period.
     */
    public RelativeTime getDeadline() {
	return deadline;
    }

    /**
     * Gets the missHandler that had been assigned to a ProcessingGroup using
     * this object. No parameter object is created. The method does not return
     * a new object, so objects of this class are shared by those Processing-
     * Groups that shared this object.
     *
     * @return an AsyncEventHandler representing the missHandler. This will be
     * the AsyncEventHandler that is fired when a group instance misses its
     * deadline.
     */
    public AsyncEventHandler getDeadlineMissHandler() {
	return missHandler;
    }

    /**
     * Gets the period that had been assigned to a ProcessingGroup using this
     * object. No parameter object is created. The method does not return a new
     * object, so objects of this class are shared by those ProcessingGroups
     * that shared this object.
     *
     * @return a RelativeTime instance representing the period object of this
     * processing group.
     */
    public RelativeTime getPeriod() {
	return this.period;
    }

    /**
     * Gets the start time that had been assigned to a ProcessingGroup using
     * this object. No parameter object is created. The method does not return
     * a new object, so objects of this class are shared by those Processing-
     * Groups that shared this object.
     *
     * @return a HighResolutionTime instance representing the start time of
     * this processing group.
     */
    public HighResolutionTime getStart() {
	return start;
    }

    /**
     * Sets a new value for the cost assigned to a ProcessingGroup using this
     * object.
     *
     * @param cost the new value for the cost of this processing group. The
     * parameter object is stored, not copied, so later changes to its value
     * are seen by all users of this object.
     *
     * @throws IllegalArgumentException when cost is null or its millisecond
     * or nanosecond component is negative.
     */

    public void setCost(RelativeTime cost) {
	if (cost == null)
	    throw new IllegalArgumentException();
	// Zero cost is allowed; only negative components are rejected.
	if (cost.getMilliseconds() < 0 || cost.getNanoseconds() < 0)
	    throw new IllegalArgumentException();
	this.cost = cost;
	// The Java field is updated before the native side is told.
	setCost0(cost.getMilliseconds(), cost.getNanoseconds());
    }

    /**
     * Sets a new value for the costOverrunHandler assigned to a
     * ProcessingGroup using this object.
     *
     * @param costOverrunHandler the new value for the costOverrunHandler. This
     * will be the AsyncEventHandler that is fired when this group runs overtime
     * (ie more than its cost) during an execution period.
     */
    public void setCostOverrunHandler(
	 AsyncEventHandler costOverrunHandler) {
	// Null is accepted and passed to the native side as is.
	this.overrunHandler = costOverrunHandler;
	setOverrunHandler0(overrunHandler);
    }

    /**
     * Sets a new value for the deadline assigned to a ProcessingGroup using
     * this object.
     *
     * @param deadline the new value for the deadline of this processing group.
     * A null deadline is replaced by a copy of the period. The parameter
     * object is stored, not copied, so later changes to its value are seen by
     * all users of this object.
     *
     * @throws IllegalArgumentException when the millisecond or nanosecond
     * component of the deadline is negative, or the deadline is greater than
     * the period.
     */
    public void setDeadline(RelativeTime deadline) {
	//Unless the deadline is null, it has to have valid values
	if (deadline == null){
	    // Copies the period in effect now; in the constructor that is the period just set.
	    deadline = new RelativeTime(period);
	} else {
	    if (deadline.getMilliseconds() < 0 || deadline.getNanoseconds() < 0)
		throw new IllegalArgumentException();
	    
	    if (period != null) {
		if (deadline.compareTo(period) > 0)
		    throw new IllegalArgumentException();
	    }
	}
	this.deadline = deadline;
	setDeadline0(deadline.getMilliseconds(), deadline.getNanoseconds());
    }

    /**
     * Sets a new value for the deadlineMissHandler assigned to a Processing-
     * Group using this object.
     *
     * @param deadlineMissHandler the new value for the missHandler. This will
     * be the AsyncEventHandler that is fired when a group instance misses its
     * deadline.
     */
    public void setDeadlineMissHandler(AsyncEventHandler deadlineMissHandler) {
	this.missHandler = deadlineMissHandler;
	setDeadlineMissHandler0(missHandler);
    }

    /**
     * Sets new values for the period, cost and deadline of a ProcessingGroup
     * using this object. The previous values are restored if one of the
     * setters throws an IllegalAssignmentError.
     *
     * @param period the new value for the period of this processing group.
     *
     * @param cost the new value for the cost of this processing group.
     *
     * @param deadline the new value for the deadline of this processing group;
     * null means a copy of the period.
     *
     * @return true once the new values have been set.
     *
     * @throws IllegalArgumentException when the period or cost is null or
     * negative, the period or deadline is zero, or the deadline is greater
     * than the period.
     *
     * @throws IllegalAssignmentError when one of the setters throws it.
     *
     * @see Schedulable#addToFeasibility
     * @see Schedulable#removeFromFeasibility
     */
    public boolean setIfFeasible(RelativeTime period,
	 RelativeTime cost, RelativeTime deadline) 
    {
       // Every argument is validated before any field changes, so an IllegalArgumentException
       // leaves the object untouched.
       if(period == null)
	   throw new IllegalArgumentException();
       if(period.getMilliseconds() < 0 || period.getNanoseconds() < 0)
	   throw new IllegalArgumentException();
       // A zero period or deadline is rejected, but zero cost is allowed.
       if(period.getMilliseconds() == 0 && period.getNanoseconds() == 0)
	   throw new IllegalArgumentException();

       if(deadline != null) {
	   if(deadline.getMilliseconds() < 0 || deadline.getNanoseconds()  < 0)
	       throw new IllegalArgumentException();
	   if(deadline.getMilliseconds() == 0 && deadline.getNanoseconds()  == 0)
	       throw new IllegalArgumentException();
	   if(deadline.compareTo(period) > 0)
	       throw new IllegalArgumentException();
       }

       if (cost == null)
	   throw new IllegalArgumentException();
       if(cost.getMilliseconds() < 0 || cost.getNanoseconds() < 0)
	   throw new IllegalArgumentException();

       // A null deadline becomes a copy of the new period, made only after validation.
       if (deadline == null) {
	   deadline = new RelativeTime(period);
       }

       RelativeTime priorCost = this.cost;
       RelativeTime priorDeadline = this.deadline;
       RelativeTime priorPeriod = this.period;
       try {
	   // setDeadline checks against the period currently stored, so a growing period is stored
	   // first. For example, going from period 10 to period 20 with deadline 15 would fail if the
	   // deadline were set while the period was still 10.
	   if(period.compareTo(priorPeriod)>0) {
	       setPeriod(period);
	       setDeadline(deadline);
	   } else {
	       setDeadline(deadline);
	       setPeriod(period);
	   }
	   setCost(cost);
	   return true;
       } catch (IllegalAssignmentError er) {
	   // Rollback uses the mirror order, so the restored deadline is checked against a period at
	   // least as large as itself.
	   if(period.compareTo(priorPeriod)<0) {
	       setPeriod(priorPeriod);
	       setDeadline(priorDeadline);
	   } else {
	       setDeadline(priorDeadline);
	       setPeriod(priorPeriod);
	   }
	   setCost(priorCost);
	   // The original error is rethrown after the prior values are restored.
	   throw er;
       }
    }

    /**
     * Sets a new value for the period assigned to a ProcessingGroup using this
     * object.
     *
     * @param period the new value for the period of this processing group.
     * The parameter object is stored, not copied, so later changes to its
     * value are seen by all users of this object.
     *
     * @throws IllegalArgumentException when the period is null, zero, or
     * has a negative millisecond or nanosecond component.
     */
    public void setPeriod(RelativeTime period) {
	if(period == null) {
	    throw new IllegalArgumentException();
	}
	if(period.getMilliseconds() < 0 || period.getNanoseconds()  < 0 ) {
	    throw new IllegalArgumentException();
	}
	if(period.getMilliseconds() == 0 && period.getNanoseconds()  == 0 ) {
	    throw new IllegalArgumentException();
	}
	// There is no check against the current deadline, so shrinking the period can leave deadline
	// greater than period until setDeadline runs.
	this.period = period;
	setPeriod0(period.getMilliseconds(), period.getNanoseconds());
    }

    /**
     * Sets a new value for the start assigned to a ProcessingGroup using this
     * object.
     *
     * @param start the new value for the start of this processing group; null
     * means a zero relative time.
     *
     * @throws IllegalArgumentException when start is a RelativeTime whose
     * milliseconds or nanoseconds component is negative.
     */
    public void setStart(HighResolutionTime start) {
	// Only a RelativeTime start is range-checked; other HighResolutionTime kinds are stored as
	// given.
	if (start == null) {
	    start = new RelativeTime(0, 0);
	} else if ((start instanceof RelativeTime) &&
		 (start.getMilliseconds() < 0 || start.getNanoseconds() < 0)) {
	    throw new IllegalArgumentException();
	}	    
	this.start = start;
	setStart0(start.getMilliseconds(), start.getNanoseconds(), start instanceof AbsoluteTime);
    }
    
    long getInfoId() {
	// Handle of the native counterpart, as set up by initProcessingGroupParameters.
	return _info;
    }
}
