/*
 * Release parameters for work released at a fixed period from a start time, with the deadline
 * defaulting to a copy of the period. Each setter checks its value and, when the inherited
 * scheduler is set, asks it to accept the period and deadline pair. It then stores the value and
 * pushes it to native code through setPeriod0 or setStart0. The setIfFeasible methods fill in
 * defaults and apply period, deadline and cost in an order chosen by whether the period grows. On
 * IllegalAssignmentError they restore the old values before rethrowing.
 */
package javax.realtime;

public class PeriodicParameters extends ReleaseParameters
{
  /**
   * Natives are registered once when the class loads, before any constructor can reach setPeriod0
   * or setStart0.
   */
  static
  {
    registerNatives();
  }
    
  public PeriodicParameters(RelativeTime period) {
    this(null, period, null, null, null, null);
  }

  public PeriodicParameters(HighResolutionTime start, RelativeTime period) {
    this(start, period, null, null, null, null);
  }

  public PeriodicParameters(HighResolutionTime start,
			    RelativeTime period,
			    RelativeTime cost,
			    RelativeTime deadline,
			    AsyncEventHandler overrunHandler,
			    AsyncEventHandler missHandler) 
  {
    // The deadline defaults to a copy of the period, not the period object itself; a null period
    // leaves it null, and setPeriod below then throws IllegalArgumentException.
    super(cost, deadline != null ? deadline : (period == null) ? null : new RelativeTime(period), 
			overrunHandler, missHandler);
    // Start is set before period; a null start becomes a zero relative time.
    setStart(start);
    setPeriod(period);
  }

  @Override
  public Object clone() {
    // start and period are replaced with clones so the copy does not share those time objects with
    // this instance.
    PeriodicParameters p = (PeriodicParameters)super.clone();
    if(start != null) {
      p.start = (HighResolutionTime)start.clone();
    }
    if(period != null) {
      p.period = (RelativeTime)period.clone();
    }
    return p;
  }

  public RelativeTime getPeriod() {
    return period;
  }

  public HighResolutionTime getStart() {
    return start;
  }

  @Override
  public synchronized void setDeadline(RelativeTime newDeadline) {
    // A null deadline falls back to a copy of the current period without consulting the scheduler;
    // a non-null one is first offered to the scheduler together with the current period.
    if(newDeadline == null) {
      if(period != null) {
	newDeadline = new RelativeTime(period);
      }
    } else {
      if(scheduler != null) {
	scheduler.acceptPeriodicParameters(period, newDeadline);
      }
    }
    super.setDeadline(newDeadline);
  }
  
  public boolean setIfFeasible(RelativeTime newPeriod, 
			       RelativeTime newCost,
			       RelativeTime newDeadline) 
  {
    // Checks run in this order: the period must be non-null and positive, the deadline if given
    // must be positive, the scheduler checks the pair, and only then is the cost checked for
    // negative parts; any failure throws before a field changes.
    if(newPeriod == null) {
      throw new IllegalArgumentException();
    }
    if(newPeriod.getMilliseconds() < 0 || newPeriod.getNanoseconds() < 0
       || (newPeriod.getMilliseconds() == 0 && newPeriod.getNanoseconds() == 0))
    {
      throw new IllegalArgumentException();
    }
    if(newDeadline != null 
       && (newDeadline.getMilliseconds() < 0 || newDeadline.getNanoseconds() < 0
	   || (newDeadline.getMilliseconds() == 0 && newDeadline.getNanoseconds() == 0)))
    {
      throw new IllegalArgumentException();
    }
    if(scheduler != null) {
      scheduler.acceptPeriodicParameters(newPeriod, newDeadline);
    }
    if(newCost != null) {
      if(newCost.getMilliseconds() < 0 || newCost.getNanoseconds() < 0) {
	throw new IllegalArgumentException();
      }
    }
    // Defaults: the deadline becomes a copy of the new period and the cost becomes zero.
    if(newDeadline == null) {
      newDeadline = new RelativeTime(newPeriod);
    }
    if(newCost == null) {
      newCost = new RelativeTime(0, 0);
    }
    // must increase or decrease values in appropriate order to avoid IAE
    RelativeTime oldCost = cost;
    RelativeTime oldDeadline = deadline;
    RelativeTime oldPeriod = period;
    try {
      // When the period grows it is set before the deadline, otherwise after it; going from 10 ms
      // to 20 ms the period changes first, and going from 10 ms to 5 ms the deadline changes
      // first.
      if(newPeriod.compareTo(oldPeriod) > 0) {
	setPeriod(newPeriod);
	setDeadline(newDeadline);
      } else {
	setDeadline(newDeadline);
	setPeriod(newPeriod);
      }
      setCost(newCost);
      // Success always returns true; failure comes out as an exception, never as false.
      return true;
    } catch(IllegalAssignmentError e) {
      // Restoring runs the other way round: a shrinking request restores the period first,
      // otherwise the deadline first, then the old cost, and the original error is rethrown.
      if(newPeriod.compareTo(oldPeriod) < 0) {
	setPeriod(oldPeriod);
	setDeadline(oldDeadline);
      } else {
	setDeadline(oldDeadline);
	setPeriod(oldPeriod);
      }
      setCost(oldCost);
      throw e;
    }
  }

  @Override
  public boolean setIfFeasible(RelativeTime newCost, RelativeTime newDeadline) {
    // Keeps the current period: a null deadline becomes a copy of it and a null cost becomes zero,
    // then cost and deadline are set, and on IllegalAssignmentError both are restored before
    // rethrowing.
    if(newDeadline != null 
       && (newDeadline.getMilliseconds() < 0 || newDeadline.getNanoseconds() < 0
	   || (newDeadline.getMilliseconds() == 0 && newDeadline.getNanoseconds() == 0)))
    {
      throw new IllegalArgumentException();
    }
    if(scheduler != null) {
      scheduler.acceptPeriodicParameters(period, newDeadline);
    }
    if(newCost != null) {
      if(newCost.getMilliseconds() < 0 || newCost.getNanoseconds() < 0) {
	throw new IllegalArgumentException();
      }
    }
    if(newCost == null) {
      newCost = new RelativeTime(0, 0);
    }
    if(newDeadline == null) {
      newDeadline = new RelativeTime(period);
    }
    RelativeTime oldCost = cost;
    RelativeTime oldDeadline = deadline;
    try {
      setCost(newCost);
      setDeadline(newDeadline);
      return true;
    } catch(IllegalAssignmentError e) {
      setCost(oldCost);
      setDeadline(oldDeadline);
      throw e;
    }
    
  }

  /**
   * Rejects null, a negative millisecond or nanosecond part, and zero; the scheduler then sees the
   * new period with the current deadline before the field is replaced.
   */
  public synchronized void setPeriod(RelativeTime period) {
    if(period == null) {
      throw new IllegalArgumentException();
    }
    if(period.getMilliseconds() < 0 || period.getNanoseconds() < 0
       || (period.getMilliseconds() == 0 && period.getNanoseconds() == 0))
    {
      throw new IllegalArgumentException();
    }
    if(scheduler != null) {
      scheduler.acceptPeriodicParameters(period, this.deadline);
    }
    // The given object is stored, not a copy, and its parts are then pushed to native code.
    this.period = period;
    setPeriod0(this.period.getMilliseconds(),this.period.getNanoseconds());
  }

  /**
   * A null start means zero relative time; the instanceof test tells native code whether the start
   * is relative or absolute.
   */
  public synchronized void setStart(HighResolutionTime start) {
    if(start == null) {
      this.start = new RelativeTime(0, 0);
    } else {
      this.start = start;
    }
    setStart0(this.start.getMilliseconds(), this.start.getNanoseconds(), 
		(this.start instanceof RelativeTime) );
  }
  
    /**
     *  Register the natives with the VM.
     */
    private static native void registerNatives();
    
    private native void initPeriodicParameters();

  /**
   * Overrides the inherited hook to run the periodic native initializer.
   */
  @Override
  void initParameters() {
    initPeriodicParameters();
  }

  native void setPeriod0(long millis, int nanos);
  native void setStart0(long millis, int nanos, boolean isRelTime);

  /* package */ HighResolutionTime start;
  /* package */ RelativeTime period;
}
