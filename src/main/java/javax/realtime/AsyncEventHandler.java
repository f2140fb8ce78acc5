/*
 * Binds a piece of event-handling logic to its own realtime server thread and presents that
 * thread's scheduling, release, memory and processing-group parameters as the handler's own. The
 * constructor checks noheap placement, fills in defaults and creates the server thread. It then
 * runs native init0 and feeds each parameter back through the setters, which forward to the
 * thread. Pending fires are counted natively; run and run1 loop over them, calling
 * handleAsyncEvent, which runs the supplied Runnable unless a subclass overrides it. The
 * feasibility methods only keep a local flag and reject true aperiodic release parameters, and
 * once setAttached is called, setDaemon can no longer be used.
 */
package javax.realtime;

/*
  AsyncEventHandler: an event consumer which may execute in response to
  fired asynchronous events. Each handler is served by its own server
  thread, which is a NoHeapRealtimeServerThread when the handler is noheap
  and a RealtimeServerThread otherwise.

  The parameter noheap tells whether the AsyncEventHandler is noheap; a
  noheap handler must not use any parameter allocated in the heap, and its
  memory area must be scoped or immortal memory.
 */

public class AsyncEventHandler implements Schedulable {
    static {
        // Natives are registered first in the class initializer because initAsyncServerPool on the
        // next line is itself native.
        registerNatives();
        initAsyncServerPool();
	// Both counters start at 0, so the first number each counter hands out is 0.
	asyncEventHandlerInitNumber = 0;
	noheapAsyncEventHandlerInitNumber = 0;
    }

    /*constructors*/
    public AsyncEventHandler() {
        this(null, null, null, null, null, false, null);
    }

    public AsyncEventHandler(boolean noHeap) {
        this(null, null, null, null, null, noHeap, null);
    }

    public AsyncEventHandler(Runnable logic) {
        this(null, null, null, null, null, false, logic);
    }

    public AsyncEventHandler(boolean noHeap, Runnable logic) {
        this(null, null, null, null, null, noHeap, logic);
    }

    public AsyncEventHandler(SchedulingParameters sp, 
			     ReleaseParameters rp,
			     MemoryParameters mp, 
			     MemoryArea m,
			     ProcessingGroupParameters pg, 
			     boolean noheap) {
        this(sp, rp, mp, m, pg, noheap,null);
    }

    public AsyncEventHandler(SchedulingParameters sp,
			     ReleaseParameters rp,
			     MemoryParameters mp,
			     MemoryArea m,
			     ProcessingGroupParameters pg,
			     Runnable logic) {
	// The noheap flag is not taken from the caller here: it is true exactly when the calling
	// thread is a NoHeapRealtimeThread, so the assignment rule in the main constructor then
	// applies to handlers created from such threads.
	this(sp, rp, mp, m, pg, (Thread.currentThread() instanceof NoHeapRealtimeThread), logic);
    }

    /**
     * Every other constructor funnels here, passing null for omitted arguments. For a noheap
     * handler, IllegalArgumentException is thrown if any given parameter object, the logic or the
     * handler itself lives in HeapMemory; null arguments are skipped by that check.
     */
    public AsyncEventHandler(SchedulingParameters sp,
			     ReleaseParameters rp,
			     MemoryParameters mp, 
			     MemoryArea m,
			     ProcessingGroupParameters pg, 
			     boolean noheap,
			     Runnable logic) {
	/*check the assignment rule*/
	if(noheap && 
	   (( sp != null && MemoryArea.getMemoryArea(sp) == HeapMemory.instance() )
	    ||( rp != null && MemoryArea.getMemoryArea(rp) == HeapMemory.instance() )
	    ||( mp != null && MemoryArea.getMemoryArea(mp) == HeapMemory.instance() )
	    ||( m != null && MemoryArea.getMemoryArea(m) == HeapMemory.instance() )
	    ||( pg != null && MemoryArea.getMemoryArea(pg) == HeapMemory.instance() )
	    ||( logic != null && MemoryArea.getMemoryArea(logic) == HeapMemory.instance() )
	    ||( MemoryArea.getMemoryArea(this) == HeapMemory.instance() )
	    ))
	    throw new IllegalArgumentException();

	/*warn about a scoped memory area other than the current one*/
	if (m != null && m instanceof ScopedMemory &&
	    m != RealtimeThread.getCurrentMemoryArea())
	    printWarning0();
	/*initialize the fields*/
	attached = false;
	_inFeasibilitySet = false;
	/*set the parameters*/
	if( sp == null ) {
	    // Without explicit scheduling parameters, a Schedulable creator contributes a clone of its
	    // own, so later changes through the handler do not touch the creator's object; any other
	    // thread gets the scheduler's defaults.
	    Thread curthread = Thread.currentThread();
	    if ( curthread instanceof Schedulable )
		sp = (SchedulingParameters)((Schedulable)curthread).getSchedulingParameters().clone();
	    else 
		sp = PriorityScheduler.instance().getDefaultSchedulingParameters();
	}
 
       	// Release parameters fall back to the priority scheduler's defaults whatever kind of
       	// thread is calling.
       	if ( rp == null )
	    rp = PriorityScheduler.instance().getDefaultReleaseParameters();
	
	/*MemoryArea will default to be current thread's*/
	MemoryArea eventArea = null;
	// eventArea stays null when no area is given, which makes the final m != eventArea test false,
	// so no binding happens in that case.
	if ( m == null) 
	    this.memoryArea = RealtimeThread.getCurrentMemoryArea();
	else {
	    this.memoryArea = m;
	    // eventArea records the creator's current area; it is compared with m here and again at
	    // the end of the constructor.
	    eventArea = RealtimeThread.getCurrentMemoryArea();
	    /*if scoped memory, reserve the parent*/
	    if (m != eventArea && m.getMemoryType() == 3) {
		ScopedMemory.reserveParent(m, eventArea);
	    }
	}
	this.logic = logic;
	/*a noheap handler is served by a noheap server thread*/
	this.noheap = noheap;
        if ( noheap ) {
	    // A noheap server thread needs an area outside the heap, so any area other than scoped or
	    // immortal memory throws IllegalArgumentException.
	    if( !(this.memoryArea instanceof ScopedMemory) &&
		!(this.memoryArea instanceof ImmortalMemory) )
		throw new IllegalArgumentException();
	    this.thread = new NoHeapRealtimeServerThread(sp, rp, mp, this.memoryArea, pg, this);
	} else
	    this.thread = new RealtimeServerThread(sp, rp, mp, this.memoryArea, pg, this);
	this.thread._handler = this;

        // init0 runs after the server thread exists and before the setters below. The setters are
        // fed the values read back from the thread rather than the local arguments.
        init0();
        setSchedulingParameters(thread.getSchedulingParameters());
	rp = thread.getReleaseParameters();
	setReleaseParameters(rp);
	// Only aperiodic release parameters size the arrival queue, using their initial arrival-time
	// queue length.
	if ( rp instanceof AperiodicParameters )
	    setArrivalQueueSize( ((AperiodicParameters)rp).getInitialArrivalTimeQueueLength() );
	setProcessingGroupParameters( thread.getProcessingGroupParameters() );
	setMemoryParameters(thread.getMemoryParameters());
	// Handlers are daemon by default; attached is still false at this point, so setDaemon cannot
	// throw here.
	setDaemon(true);
	// Example: created while in area A with m == A, there is no bind; with m == B, bindHandler
	// runs; with m == null, eventArea is null too, so there is no bind.
	if (m != eventArea) {
	    // bind handlers whose memory area differs from the current one
	    bindHandler();
	}
    }

    protected native int getPendingFireCount();

    protected native int getAndClearPendingFireCount();

    protected native int getAndDecrementPendingFireCount();

    protected native int getAndIncrementPendingFireCount();
    
    /*sub class may override this*/
    public void handleAsyncEvent() {
	// A handler built without logic and not subclassed does nothing on each release.
	if (this.logic != null) {
	    this.logic.run();
	}
    }
    /*
      runs handleAsyncEvent once for each pending fire
    */
    public final void run() {
	// The loop goes on while the native counter read here is positive, taking one pending fire per
	// pass. A Throwable from the handler is printed and swallowed so the remaining fires are still
	// served, and a failure while printing is ignored as well.
	while (getAndDecrementPendingFireCount() > 0) {
	    try {
		this.handleAsyncEvent();
	    } catch (Throwable t) {
		try {
		    t.printStackTrace(System.err);
		} catch (Throwable t2) {
		}
	    }
	}
    }

    public MemoryArea getMemoryArea() {
        return this.memoryArea; 
    }
    
    /**
     * The handler is marked as in the feasibility set in both branches, but true aperiodic release
     * parameters make the call report false.
     */
    public boolean addToFeasibility() {
        if ( !this.thread.getReleaseParameters().isTrueAperiodicParameters() ) {
	    this._inFeasibilitySet = true;
	    return true;
	} else {
	    this._inFeasibilitySet = true;
	    return false;
	}
    }

    /**
     * Unlike addToFeasibility, a handler with true aperiodic release parameters is left unmarked
     * here.
     */
    public boolean addIfFeasible() {
        if ( !this.thread.getReleaseParameters().isTrueAperiodicParameters() ) {
	    this._inFeasibilitySet = true;
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Each setIfFeasible variant applies nothing and returns false when rp is true aperiodic;
     * otherwise it applies every given parameter through the setters and returns true. A null rp
     * throws NullPointerException from the check.
     */
    public boolean setIfFeasible(ReleaseParameters rp,
				 MemoryParameters mp) {
	if ( rp.isTrueAperiodicParameters() ) {
	    return false;	
	} else {
	    setReleaseParameters(rp);
	    setMemoryParameters(mp);
	    return true;
	}
    }

    public boolean setIfFeasible(SchedulingParameters sp,
				 ReleaseParameters rp,
				 MemoryParameters mp) {
	if ( rp.isTrueAperiodicParameters() ) {
	    return false;
	} else {
	    setSchedulingParameters(sp);
	    setReleaseParameters(rp);
	    setMemoryParameters(mp);
	    return true;
	}
    }

    public boolean setIfFeasible(ReleaseParameters rp,
				 MemoryParameters mp,
				 ProcessingGroupParameters pg) {
	if ( rp.isTrueAperiodicParameters() ) {
	    return false;
	} else {
	    setReleaseParameters(rp);
	    setMemoryParameters(mp);
	    setProcessingGroupParameters(pg);
	    return true;
	}
    }

    public boolean setIfFeasible(SchedulingParameters sp,
				 ReleaseParameters rp,
				 MemoryParameters mp,
				 ProcessingGroupParameters pg) {
	if ( rp.isTrueAperiodicParameters() ) 
	    return false;

	setSchedulingParameters(sp);
	setReleaseParameters(rp);
	setMemoryParameters(mp);
	setProcessingGroupParameters(pg);
	return true;
    }

    public boolean setReleaseParametersIfFeasible(ReleaseParameters rp) {
	if (rp.isTrueAperiodicParameters())
	    return false;
        
	setReleaseParameters(rp);
	return true;
    }

    /**
     * No feasibility check is made: the parameters are applied and true is returned, as also in
     * setMemoryParametersIfFeasible and setSchedulingParametersIfFeasible.
     */
    public boolean setProcessingGroupParametersIfFeasible(
							  ProcessingGroupParameters pg) {
	setProcessingGroupParameters(pg);
	return true;
    }

    public boolean setIfFeasible(ReleaseParameters rp,
				 ProcessingGroupParameters pg) {
	if ( rp.isTrueAperiodicParameters() ) {
	    return false;
	} else {
	    setReleaseParameters(rp);
	    setProcessingGroupParameters(pg);
	    return true;
	}
    }

    public boolean setMemoryParametersIfFeasible(MemoryParameters mp) {
	setMemoryParameters(mp);
	return true;
    }
    
    /**
     * These getters read straight from the server thread, so the handler keeps no separate copy of
     * its parameters.
     */
    public MemoryParameters getMemoryParameters() {
        return thread.getMemoryParameters();
    }

    public ReleaseParameters getReleaseParameters() {
        return thread.getReleaseParameters();
    }

    public Scheduler getScheduler() {
	return thread.getScheduler();
    }
    
    public SchedulingParameters getSchedulingParameters() {
        return thread.getSchedulingParameters();
    }

    public ProcessingGroupParameters getProcessingGroupParameters() {
        return thread.getProcessingGroupParameters();
    }

    /**
     * Returns true only when an earlier add call marked the handler, and clears the mark, so a
     * second call returns false.
     */
    public boolean removeFromFeasibility() {
        if ( this._inFeasibilitySet ) {
	    this._inFeasibilitySet = false;
	    return true;
	} else {
	    return false;
	}
    }

    public synchronized void setMemoryParameters( MemoryParameters mp ) {
        thread.setMemoryParameters(mp);
    }

    public synchronized void setReleaseParameters( ReleaseParameters rp ) {
        thread.setReleaseParameters(rp);
    }

    public synchronized void setScheduler(Scheduler s) {
	thread.setScheduler(s);
    }

    /**
     * Applies the scheduler first, then each parameter in turn; Java monitors are reentrant, so
     * the nested synchronized setters do not block on the lock already held.
     */
    public synchronized void setScheduler(Scheduler s, 
					  SchedulingParameters sp,
					  ReleaseParameters rp, 
					  MemoryParameters mp,
					  ProcessingGroupParameters pg) {
	setScheduler(s);
	setSchedulingParameters(sp);
	setReleaseParameters(rp);
	setMemoryParameters(mp);
	setProcessingGroupParameters(pg);
    }

    public synchronized void setSchedulingParameters(SchedulingParameters sp) {
	thread.setSchedulingParameters(sp);
    }

    public boolean setSchedulingParametersIfFeasible(SchedulingParameters sp) {
	setSchedulingParameters(sp);
	return true;
    }

    public void setProcessingGroupParameters(ProcessingGroupParameters pg) {
	thread.setProcessingGroupParameters(pg);
    }

    public final void setDaemon(boolean z) {
        // Once setAttached has run, any change throws IllegalThreadStateException; the security
        // manager check runs before either the native side or the thread is changed.
        synchronized(this) {
	    if (attached) {
		throw new IllegalThreadStateException();
	    }

	    RealtimeSystem.getSecurityManager().checkAEHSetDaemon();

	    // Do not change the order between setDaemon0() and thread.setDaemon();
	    setDaemon0(z);
	    this.thread.setDaemon(z);
	}
    }

    public final boolean isDaemon() {
	return thread.isDaemon();
    }
    
    /**
     * Has the same failure handling as run, but each release is prepared by native
     * setupReleaseEnv, and the loop ends when that call returns false.
     */
    final void run1() {
	while (setupReleaseEnv()) {
	    try {
		this.handleAsyncEvent();
	    } catch (Throwable t) {
		try {
		    t.printStackTrace(System.err);
		} catch (Throwable t2) {
		}
	    }
	}
    }

    /**
     * After this call, setDaemon throws IllegalThreadStateException.
     */
    void setAttached() {
	this.attached = true;
    }


    private MemoryArea memoryArea;
    /**
     * Server thread created in the constructor; every parameter getter and setter goes through it.
     */
    RealtimeThread thread;
    
    /**
     * Set and cleared only by the feasibility methods above.
     */
    private boolean _inFeasibilitySet;
    private boolean attached;

    /*handle of the native handler structure*/
    private long _chandler;
    /*Indicate if this AsyncEventHandler is running noheap*/
    boolean noheap;

    private static native void registerNatives();
    
    private static native void initAsyncServerPool();

    native void init0();

    native void destroy();
    
    /*adjust the native ReleaseParameters*/
    native void setReleaseParameters0(long rp);

    /*adjust the native SchedulingParameters*/
    native void setSchedulingParameters0(long sp);

    /*adjust the native ProcessingGroupParameters*/
    native void setProcessingGroupParameters0(long pgp);

    /*adjust the native MemoryParameters*/
    native void setMemoryParameters0(long mp);

    /*native side of setDaemon*/
    native void setDaemon0(boolean yes);
    
    /*consume a pending fire, regarding it as handled*/
    native void consumePendingFireCount();

    /*prepare to consume pending firecount*/
    native boolean setupReleaseEnv();
    
    /**
     * Synchronized so that concurrent callers get distinct numbers; the post-increment returns 0,
     * 1, 2 and so on in turn.
     */
    static synchronized int nextAsyncEventHandlerNum() {
	return (asyncEventHandlerInitNumber++);
    }

    static synchronized int nextNoHeapAsyncEventHandlerNum() {
	return (noheapAsyncEventHandlerInitNumber++);
    }

    private static native void printWarning0();

    static int asyncEventHandlerInitNumber;
    static int noheapAsyncEventHandlerInitNumber;

    private Runnable logic;
    
    /**
     * Exposes the native handler handle stored in _chandler.
     */
    long getInfoId() {
	return _chandler;
    }
    
    native void bindHandler();
    
    native void setArrivalQueueSize(int size);
}
