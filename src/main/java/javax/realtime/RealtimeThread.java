/*
 * Represents a thread that carries scheduling, release, memory and processing-group parameters,
 * has them accepted by a scheduler, and forwards their native ids either to the running thread or,
 * before it is alive, to an attached event handler. Every constructor ends in the package-private
 * one, which names the thread, optionally checks that parameters share its memory area, installs
 * the default scheduler with the parameters, and picks the thread's memory area, reserving the
 * parent scope when that area is scoped. The single-parameter setters follow one pattern: replace
 * null with the scheduler's default, reject a zero _info, check references, let the scheduler
 * accept, update native state, then store the field. start validates physical memory areas, drops
 * the scope finalizer and passes the memory area to native start.
 */
package javax.realtime;

import com.sun.rtsjx.CyclicCleaningThread;
import com.sun.rtsjx.RTSJPolicies;

public class RealtimeThread extends java.lang.Thread implements Schedulable {
    public RealtimeThread() {
        this(null //SchedulingParameters
             );
    }


    public RealtimeThread(SchedulingParameters schedParams)  {
	this(schedParams,     //SchedulingParameters
             null,            //ReleaseParameters
             null,            //MemoryParameters
             null,            //MemoryArea
             null,            //ProcessingGroupParameters
             null);           //Runnable
    }


    public RealtimeThread(SchedulingParameters schedParams,
			  ReleaseParameters relParams)  {
	this(schedParams,     //SchedulingParameters
             relParams,       //ReleaseParameters
             null,            //MemoryParameters
             null,            //MemoryArea
             null,            //ProcessingGroupParameters
             null);           //Runnable
    }

    /**
     * A null name is passed, so the thread gets a generated name.
     */
    public RealtimeThread(SchedulingParameters schedParams,
			  ReleaseParameters relParams,
			  MemoryParameters memParams,
			  MemoryArea area,
			  ProcessingGroupParameters procGroup,
			  Runnable logic) {
	this(schedParams, relParams, memParams, area, procGroup, logic, null);
    }


	/**
	 * A null name becomes "RealtimeThread-" plus the shared counter, so the first unnamed thread
	 * is RealtimeThread-0, the next RealtimeThread-1.
	 */
	RealtimeThread(SchedulingParameters schedParams,
			  ReleaseParameters relParams,
			  MemoryParameters memParams,
			  MemoryArea area,
			  ProcessingGroupParameters procGroup,
			  Runnable logic, String name) {

	// The thread is created in the NEW state; start() is needed to
	// get it into the RUNNABLE state.
	super(logic, (name == null ? "RealtimeThread-" + 
	      nextRealtimeThreadNum() : name));
	
	// Null parameters pass this check because checkBidirectionalReferencing returns true when
	// either argument is null.
	if(RTSJPolicies.checkBidirectionnalReferences()) {
        if(!checkBidirectionalReferencing(this, schedParams) ||
           !checkBidirectionalReferencing(this, relParams) ||
           !checkBidirectionalReferencing(this, memParams) ||
           !checkBidirectionalReferencing(this, procGroup)) {
            throw new IllegalAssignmentError();
        }
    }

	// Field initializers have already run, so _handler is null and the thread is not alive; the
	// setters reached from here only validate and store fields. The security manager's
	// checkSetScheduler is also applied to every construction through this call.
	setScheduler(Scheduler.getDefaultScheduler(), schedParams,
		     relParams, memParams, procGroup);
	if(area != null) {
	    memoryArea = area;
	    // parent is the allocation context of the creating thread, not of the new one.
	    MemoryArea parent = getCurrentMemoryArea0();
            // No reservation is made when the new thread starts in the creator's own current area.
            if(parent != area) {
        	// memory types 3 and 5 are the scoped memory kinds
        	if((area.getMemoryType() == 3) ||
		   (area.getMemoryType() == 5)) {
			// reserve the parent scope to avoid leak before the
			// thread keeps this scope alive.
			ScopedMemory.reserveParent(area, parent);
			// The finalizer lives only until start clears it; if the thread object is collected
			// unstarted, its finalize calls cleanup, which drops the parent reservation.
			finalizer = new ScopeFinalizer(this);	
                 }
            }
        }
	else {
	    // use the memory area this thread object was allocated in if no
	    // area is specified as argument
	    memoryArea = MemoryArea.getMemoryArea(this);
	}
    }

    /**
     * Returns false for true aperiodic release parameters without marking membership; any other
     * release kind is marked as feasible without further analysis.
     */
    public boolean addIfFeasible() {
        if(releaseParameters.isTrueAperiodicParameters()) {
            return false;
        }
        _inFeasibilitySet = true;
        return true;
    }

    
    /**
     * Membership is marked before the aperiodic test, so the flag is set even when false is
     * returned, unlike addIfFeasible.
     */
    public boolean addToFeasibility() {
        _inFeasibilitySet = true;
        if(releaseParameters.isTrueAperiodicParameters()) {
            return false;
        }
        return true;
    }
	
    /**
     * The call result is ignored; the cast inside makes a plain Thread caller fail with
     * ClassCastException before the native depth is read.
     */
    public  static int getMemoryAreaStackDepth() {
        currentRealtimeThread();
        return getStackDepth();
    }

    public static MemoryArea getOuterMemoryArea(int index) {
        currentRealtimeThread();
        return getOuterMemoryArea1(index);
    }

    /**
     * Uses the initial area's nesting depth as an index into the memory-area stack and insists the
     * entry there is that same area, otherwise IllegalStateException.
     */
    public static int getInitialMemoryAreaIndex() {
        RealtimeThread thread = currentRealtimeThread();
        int index = thread.memoryArea.depth();
        if(getOuterMemoryArea(index) != thread.memoryArea) {
            throw new IllegalStateException();
        }
        return index; 
    }



    public MemoryArea getMemoryArea() {
        return memoryArea;
    }

    public MemoryParameters getMemoryParameters() {
        return memoryParameters;
    }

    public ProcessingGroupParameters getProcessingGroupParameters() {
        return groupParameters;
    }

    public ReleaseParameters getReleaseParameters() {
        return releaseParameters;
    }

    public Scheduler getScheduler() { return scheduler;}

    public SchedulingParameters getSchedulingParameters() {
        return schedulingParameters;
    }


    /**
     * Permission is checked only when interrupting another thread. A null generic interruption is
     * only reported on standard error and is still passed to the native call.
     */
    public synchronized void interrupt() {
	if (this != Thread.currentThread())
	    this.checkAccess();	// check if they have permission to interrupt	
	if(AsynchronouslyInterruptedException.genericAIE == null) {
	    System.err.println("the AIE must not be null");
	}

	interrupt1(AsynchronouslyInterruptedException.genericAIE);    
    }	


    /**
     * Returns true only on the first removal after being marked; a second call returns false.
     */
    public boolean removeFromFeasibility() {
        if(_inFeasibilitySet) {
            _inFeasibilitySet = false;
            return true;
        }
        return false;
    }
    public static RealtimeThread currentRealtimeThread() {
	return (RealtimeThread)Thread.currentThread();
    }


    /**
     * Does nothing unless the thread is alive and its release parameters are periodic;
     * deschedulePeriodic below uses the same guard.
     */
    public synchronized void schedulePeriodic() {
	if(isAlive()) {
            if(isPeriodic()) {
                schedulePeriodic0();
            }
        }
    }		    
		    
	
    public synchronized void deschedulePeriodic() {
	if(isAlive()) {
            if(isPeriodic()) {
                deschedulePeriodic0();
            }
	}
    }		    


    public static MemoryArea getCurrentMemoryArea() {
	return getCurrentMemoryArea0();
    }             

    /**
     * Reference checks run first and throw before anything changes. release must be non-null. True
     * aperiodic release returns false and leaves every parameter as it was; otherwise release is
     * stored before memory.
     */
    public boolean setIfFeasible(ReleaseParameters release,
				 MemoryParameters memory) {
        if(RTSJPolicies.checkBidirectionnalReferences()) {
            if(!checkBidirectionalReferencing(this, release) ||
               !checkBidirectionalReferencing(this, memory)) {
               throw new IllegalAssignmentError();
            }
        }    
        if(release.isTrueAperiodicParameters()) {
            return false;
        }     
        setReleaseParameters(release);
        setMemoryParameters(memory);
        return true;
    }   


   /**
    * Same flow as the two-argument form, adding the processing group last.
    */
   public boolean setIfFeasible(ReleaseParameters release,
				MemoryParameters memory,
				ProcessingGroupParameters procGroup) {
       if(RTSJPolicies.checkBidirectionnalReferences()) {
           if(!checkBidirectionalReferencing(this, release) ||
              !checkBidirectionalReferencing(this, memory) ||
              !checkBidirectionalReferencing(this, procGroup)) {
               throw new IllegalAssignmentError();
           }
       }    
       if(release.isTrueAperiodicParameters()) {
            return false;
        }      
        setReleaseParameters(release);
        setMemoryParameters(memory);
        setProcessingGroupParameters(procGroup);
        return true;
    }   


    public boolean setIfFeasible(ReleaseParameters release,
				 ProcessingGroupParameters procGroup) {
        if(RTSJPolicies.checkBidirectionnalReferences()) {
            if(!checkBidirectionalReferencing(this, release) ||
               !checkBidirectionalReferencing(this, procGroup)) {
               throw new IllegalAssignmentError();
            }
        }            
        if(release.isTrueAperiodicParameters()) {
            return false;
        }
        setReleaseParameters(release);
        setProcessingGroupParameters(procGroup);
        return true;
    }   


    /**
     * Release is applied before scheduling, then memory.
     */
    public boolean setIfFeasible(SchedulingParameters scheduling,
				 ReleaseParameters release,
				 MemoryParameters memory) {
        if(RTSJPolicies.checkBidirectionnalReferences()) {
            if(!checkBidirectionalReferencing(this, scheduling) ||
               !checkBidirectionalReferencing(this, release) ||
               !checkBidirectionalReferencing(this, memory)) {
                throw new IllegalAssignmentError();
            }
        }    
        if(release.isTrueAperiodicParameters()) {
            return false;
        }
        setReleaseParameters(release);
        setSchedulingParameters(scheduling);
        setMemoryParameters(memory);
        return true;
    } 


    public boolean setIfFeasible(SchedulingParameters scheduling,
				 ReleaseParameters release,
				 MemoryParameters memory,
				 ProcessingGroupParameters procGroup) {
        if(RTSJPolicies.checkBidirectionnalReferences()) {
            if(!checkBidirectionalReferencing(this, scheduling) ||
               !checkBidirectionalReferencing(this, release) ||
               !checkBidirectionalReferencing(this, memory) ||
               !checkBidirectionalReferencing(this, procGroup)) {
                throw new IllegalAssignmentError();
            }
        }   
        if(release.isTrueAperiodicParameters()) {
            return false;
        }                
        setReleaseParameters(release);
        setSchedulingParameters(scheduling);
        setMemoryParameters(memory);
        setProcessingGroupParameters(procGroup);
        return true;
    }

    /**
     * A null argument takes the current scheduler's default before the zero-_info test, so
     * defaults skip that test; the 0 ids below are reached only if the default is itself null.
     */
    public synchronized void setMemoryParameters(MemoryParameters memory){
	if(memory == null) {
            memory = getScheduler().getDefaultMemoryParameters();
        }
	else if(memory._info == 0) {
	    throw new IllegalArgumentException();
	}
	if(RTSJPolicies.checkBidirectionnalReferences()) {
            if(!checkBidirectionalReferencing(this, memory)) {
                throw new IllegalAssignmentError();
            }
        }
	scheduler.accept(memory);
	// A live thread gets the id natively; before it is alive, an attached handler, if any, is
	// updated instead.
	if(isAlive()) {
	    if(memory != null) {
		setMemoryParameters0(memory.getInfoId());
	    }
	    else {
		setMemoryParameters0(0);
	    }
            }else{
            if(_handler != null) {
                if(memory != null) {
                    _handler.setMemoryParameters0(memory.getInfoId());
                }
                else {
                    _handler.setMemoryParameters0(0);
                }
            }
        }
	// Stored last, so an exception from the reference check or accept leaves the previous value in
	// place.
	this.memoryParameters = memory;
    } 


    /**
     * No feasibility test: always true, but exceptions from the setter still propagate.
     */
    public boolean setMemoryParametersIfFeasible(MemoryParameters memory) {
        setMemoryParameters(memory);
        return true;
    }

    /**
     * Same flow as setMemoryParameters, applied to the processing group.
     */
    public synchronized void
	setProcessingGroupParameters(ProcessingGroupParameters procGroup) {
	if(procGroup == null) {
            procGroup = getScheduler().getDefaultProcessingGroupParameters();
        }
	else if(procGroup._info == 0) {
	    throw new IllegalArgumentException();
	}
	if(RTSJPolicies.checkBidirectionnalReferences()) {
            if(!checkBidirectionalReferencing(this, procGroup)) {
                throw new IllegalAssignmentError();
            }
        }
	scheduler.accept(procGroup);
	if(isAlive()) {
	    if(procGroup != null) {
		setProcessingGroupParameters0(procGroup.getInfoId());
	    }
	    else {
		setProcessingGroupParameters0(0);
	    }
            } else {
            if(_handler != null) {
		if(procGroup != null) {
		    _handler.setProcessingGroupParameters0(procGroup.getInfoId());
		}
		else {
		    _handler.setProcessingGroupParameters0(0);
		}
            }
        }

	this.groupParameters = procGroup;
    }

    public boolean
	setProcessingGroupParametersIfFeasible(ProcessingGroupParameters procGroup) {
        setProcessingGroupParameters(procGroup);
        return true;
    }

    /**
     * Same flow as setMemoryParameters, and afterwards the release object is linked back to this
     * thread's scheduler.
     */
    public synchronized void
	setReleaseParameters(ReleaseParameters release) {
	if(release == null) {
            release = getScheduler().getDefaultReleaseParameters();
        }
	else if(release._info == 0) {
	    throw new IllegalArgumentException();
	}
	if(RTSJPolicies.checkBidirectionnalReferences()) {
            if(!checkBidirectionalReferencing(this, release)) {
                throw new IllegalAssignmentError();
            }
        }
	scheduler.accept(release);
	if(isAlive()) {
	    if(release != null) {
		setReleaseParameters0(release.getInfoId());
	    }
	    else {
		setReleaseParameters0(0);
	    }
            }else{
            if(_handler != null) {
                if(release != null) {
                    _handler.setReleaseParameters0(release.getInfoId());
                }
                else {
                    _handler.setReleaseParameters0(0);
                }
            }
        }
	this.releaseParameters = release;
	release.scheduler = scheduler;
    }

    /**
     * Unlike the memory and group variants, this one refuses true aperiodic release and returns
     * false without changing anything.
     */
    public boolean setReleaseParametersIfFeasible(ReleaseParameters release) {
        if(release.isTrueAperiodicParameters()) {
            return false;
        }
        setReleaseParameters(release);
        return true;
    }

    /**
     * All four current parameters must be accepted before the switch, so a rejection leaves the
     * old scheduler; native state is not touched here.
     */
    public synchronized void
	setScheduler(Scheduler scheduler) {
	if(scheduler == null) {
	    throw new IllegalArgumentException();
	}
	RealtimeSystem.getSecurityManager().checkSetScheduler();
	scheduler.accept(this.releaseParameters);
	scheduler.accept(this.schedulingParameters);
	scheduler.accept(this.groupParameters);
	scheduler.accept(this.memoryParameters);
	this.scheduler = scheduler;


    }
	

    /**
     * Defaults come from the new scheduler, not the current one, and explicit values must be
     * accepted by it.
     */
    public synchronized void
	setScheduler(Scheduler scheduler, //new scheduler
		     SchedulingParameters scheduling,
		     ReleaseParameters release,
		     MemoryParameters memory,
		     ProcessingGroupParameters procGroup) {
	if(scheduler == null) {
	    throw new IllegalArgumentException();
	}
	RealtimeSystem.getSecurityManager().checkSetScheduler();
	if(release == null) {
	    release = scheduler.getDefaultReleaseParameters();
	}
	else {
	    scheduler.accept(release);
	}	
	if(scheduling == null) {
	    scheduling = scheduler.getDefaultSchedulingParameters();
	}
	else {
	    scheduler.accept(scheduling);
        }
	if(procGroup == null) {
	    procGroup = scheduler.getDefaultProcessingGroupParameters();
	}
	else {
	    scheduler.accept(procGroup);
        }	
	if(memory == null) {
	    memory = scheduler.getDefaultMemoryParameters();
	}
	else {
	    scheduler.accept(memory);
        }		
	if(RTSJPolicies.checkBidirectionnalReferences()) {
            if(!checkBidirectionalReferencing(this, scheduling) ||
               !checkBidirectionalReferencing(this, release) ||
               !checkBidirectionalReferencing(this, memory) ||
               !checkBidirectionalReferencing(this, procGroup)) {
                throw new IllegalAssignmentError();
            }
        }	
	// Assigned before the setters because they call getScheduler() and scheduler.accept; in the
	// constructor scheduler is still null at this point.
	this.scheduler = scheduler;
	setSchedulingParameters(scheduling);
	setReleaseParameters(release);
	setMemoryParameters(memory);
	setProcessingGroupParameters(procGroup);

    }
    
    /**
     * The unconditional casts below require PriorityParameters and a PriorityScheduler; anything
     * else fails with ClassCastException.
     */
    public synchronized void
	setSchedulingParameters(SchedulingParameters scheduling) {
	if(scheduling == null) {
            scheduling = getScheduler().getDefaultSchedulingParameters();
        }
	else if(scheduling._info == 0) {
	    throw new IllegalArgumentException();
	}
	if(RTSJPolicies.checkBidirectionnalReferences()) {
	    if(!checkBidirectionalReferencing(this, scheduling)) {
                throw new IllegalAssignmentError();
	    }
	}
		// Holding the parameter object's monitor keeps accept and the scheduler back-link together
		// against other code synchronizing on that object.
		synchronized(scheduling) {
	    getScheduler().accept(scheduling);
	    ((PriorityParameters)scheduling).setScheduler((PriorityScheduler)getScheduler());
	}
	// Order kept: register the new parameters, push them natively, store them, and only then
	// unregister the previous ones.
	SchedulingParameters previous = schedulingParameters;
	if(scheduling instanceof PriorityParameters) {	
	    ((PriorityParameters)scheduling).registerSchedulable();

	}
	if(isAlive()) {
	    if(scheduling != null) {
		setSchedulingParameters0(scheduling.getInfoId());
	    }
	    else {
		setSchedulingParameters0(0);
	    }		
            }  else {
	    if(_handler != null) {
                if(scheduling != null) {
		    _handler.setSchedulingParameters0(scheduling.getInfoId());
                }
                else {
		    _handler.setSchedulingParameters0(0);
                }		
            }
	}
	this.schedulingParameters = scheduling;
	if(previous instanceof PriorityParameters) {	
	    ((PriorityParameters)previous).unregisterSchedulable();
	}

    }

    public boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling ) {
        setSchedulingParameters(scheduling);
        return true;
    }

    /**
     * The cleaning thread is initialized before any check, so it runs even when start then throws.
     */
    public synchronized void  start() {
	CyclicCleaningThread.initialize();
	// An unmapped physical memory area is refused before the thread starts, and the thread then
	// keeps its finalizer to release the parent reservation.
	if(memoryArea instanceof VTPhysicalMemory) {
            if(!((VTPhysicalMemory)memoryArea).mapped) {
                throw new IllegalStateException();
            }
        } else if(memoryArea instanceof LTPhysicalMemory) {
            if(!((LTPhysicalMemory)memoryArea).mapped) {
                throw new IllegalStateException();
            }
        } else if( memoryArea instanceof ImmortalPhysicalMemory ) {
                if(!((ImmortalPhysicalMemory)memoryArea).mapped) {
                throw new IllegalStateException();
            }
        }
	// Cleared only after the mapping checks succeed, so a refused start keeps the finalizer
	// guarding the parent reservation; after this, cleanup does nothing.
	finalizer = null;
	// The Java thread is started before the native layer receives the memory area.
	super.start();
	start1(memoryArea);
    }
   

    /**
     * Periodic means the release parameters are PeriodicParameters; the wait and
     * periodic-scheduling methods depend on this.
     */
    private  boolean isPeriodic() {
      return (getReleaseParameters() != null &&
	   (getReleaseParameters() instanceof PeriodicParameters)) ;
    }

    private static native int getStackDepth();
   
    
    native void setReleaseParameters0(long info);
	
    native void setSchedulingParameters0(long info);
	
    native void setProcessingGroupParameters0(long info);

    native void setMemoryParameters0(long info);
	
    /**
     * Waits until the next release of the current periodic thread.
     *
     * @param interruptible Controls whether the wait for next release
     *                      will be interruptible or not.
     */
	
    native static boolean waitForNextPeriod0(boolean interruptible);
	
    native void schedulePeriodic0();

    native void deschedulePeriodic0();

    native void start1(MemoryArea memoryArea);

    /**
     * Waits with no monitor object; for a RelativeTime of (0 ms, 0 ns) on the realtime clock
     * nothing waits, and negative values throw IllegalArgumentException.
     */
    public static void sleep(Clock clock, HighResolutionTime time) 
	throws InterruptedException {
	if( time == null ) {
            throw new IllegalArgumentException();
        }
	time.highResWait(clock,null);
    }

    public static void sleep(HighResolutionTime time) throws 
	InterruptedException {
	sleep(Clock.getRealtimeClock(), time);
    }
	
	
    /**
     * The caller must be a periodic RealtimeThread, otherwise IllegalThreadStateException; the
     * wait is not interruptible.
     */
    public static boolean waitForNextPeriod() {
	if( !(currentRealtimeThread().isPeriodic()) )
            throw new IllegalThreadStateException("RealtimeThread is not periodic");
	return waitForNextPeriod0(false);
    }

    /**
     * Same precondition, but the native wait may end with InterruptedException.
     */
    public static boolean waitForNextPeriodInterruptible() 
	throws InterruptedException {
	if( !(currentRealtimeThread().isPeriodic()) )
            throw new IllegalThreadStateException("RealtimeThread is not periodic");
	return waitForNextPeriod0(true);
    }
	
    native void interrupt1(AsynchronouslyInterruptedException aie);
    static native MemoryArea getCurrentMemoryArea0();

	
    static native MemoryArea getOuterMemoryArea1(int index);
	
    /**
     * Membership flag only, written by the feasibility methods above.
     */
    private boolean _inFeasibilitySet = false;
    static native ThreadGroup getRTThreadGroup();

    /**
     * Package-visible parameter fields, written only through the setters so that scheduler
     * acceptance and native state stay in step.
     */
    Scheduler  				  scheduler;
    SchedulingParameters   schedulingParameters;
    ReleaseParameters			  releaseParameters;
    MemoryParameters			 memoryParameters;
    ProcessingGroupParameters groupParameters;
	
    /* reference to the memory area allocated by this realtime thread */
    MemoryArea				memoryArea;
    /**
     * While the thread is not alive, a non-null handler receives each parameter id in place of the
     * native thread.
     */
    AsyncEventHandler     _handler = null;
	
    /**
     * Non-null only between construction in a different scoped area and a successful start.
     */
    private ScopeFinalizer finalizer;
    private boolean _interrupted = false;
    private boolean _descheduled = false;
	
    private static native void registerNatives();

    /**
     * newAIE returns the current depth and then increments, so the first call returns 1 and leaves
     * 2; each call must be paired with releaseAIE.
     */
    private int AIEdepth = 1;

    int newAIE() {
	return AIEdepth++;
    }   


    void releaseAIE() {
	AIEdepth--;
    }

    // preallocated stuff
    AbsoluteTime  preallocatedAbsoluteTime   = new AbsoluteTime();
	
    /* realtimethread finalization
     * Releases the parent scope reserved at construction; called from
     * ScopeFinalizer.finalize
     */
    void cleanup() {
	// Acts only if the thread never started, releasing the parent reserved at construction.
	if(finalizer != null) {
	    ScopedMemory.reserveParent(memoryArea, null);
	}
    }

    /**
     * The finalizer and its owner refer to each other, so they become unreachable together and
     * finalize then runs cleanup.
     */
    static class ScopeFinalizer {
	RealtimeThread owner;
	ScopeFinalizer(RealtimeThread rt) {
	    owner = rt;
	}
        protected void finalize() {
	    owner.cleanup();
        }

    }


    static {
	// Natives are registered once at class initialization, before any native method of the class
	// can run.
	registerNatives();
    }

    /**
     * False only when at least one object lives in scoped memory and the two areas differ: a heap
     * thread with parameters in a scope fails, while two objects in the same scope, or in two
     * non-scoped areas, pass.
     */
    static boolean checkBidirectionalReferencing(Object a, Object b) {
	if(a == null || b == null) {
            return true;
        }
	MemoryArea aArea = MemoryArea.getMemoryArea(a);
	MemoryArea bArea = MemoryArea.getMemoryArea(b);
	if((aArea instanceof ScopedMemory) ||(bArea instanceof ScopedMemory)) {
	    if(aArea != bArea) {
            return false;
        }
	}
	return true;
    }
	
    /**
     * Synchronized on the class so concurrent constructions never get the same number.
     */
    private static  synchronized  int
        nextRealtimeThreadNum()                { return realtimethreadInitNumber++;}

    private static int realtimethreadInitNumber = 0;


}
