package javax.realtime;

/**
 * A subclass of RealtimeThread that is guaranted to never interact with the
 * heap.
 */
public class NoHeapRealtimeThread extends RealtimeThread {
    static {
        // Native methods are bound before any constructor or start() call can reach them.
        registerNatives1();
    }
    
  /**
   * Create a NoHeapRealtimeThread associated with the current allocation
   * context.
   *
   * @param scheduling determines how the new thread is scheduled.
   * @throws IllegalArgumentException if any arguments are allocated within the
   *         heap memory area.
   */
  public NoHeapRealtimeThread(SchedulingParameters scheduling, MemoryArea area) {
    this(scheduling, null, area);
  }

  /**
   * Create a NoHeapRealtimeThread associated with current memory.
   *
   * @param scheduling determines how the new thread is scheduled.
   * @param release   determines how the schedulable object is released.
   * @throws IllegalArgumentException if any arguments are allocated within the
   *         heap memory area.
   */
  public NoHeapRealtimeThread(SchedulingParameters scheduling,
                              ReleaseParameters release, MemoryArea area) {
    // Memory, processing group and logic are left null, so this thread must override run() to do
    // any work.
    this(scheduling, release, null, area, null, null);
  }

  /**
   * Create a NoHeapRealtimeThread.
   *
   * @param scheduling  determines how the new thread is scheduled.
   * @param release     determines how the schedulable object is released.
   * @param memory      parameters that apply to both the execution and storage
   *                    of the new schedulable object.
   * @param area        the memory area associated with this schedulable
   *                    object.
   * @param group       processing group parameters for this schedulable
   *                    object, or null if no processing group is associated
   *                    with this schedulable object.
   * @param logic       the <code>run()</code> method of this object is invoked
   *                    when the schedulable begins execution. If
   *                    <code>logic</code> is null, this realtime thread must
   *                    override <code>run()</code> to provide the
   *                    schedulable object's logic.
   * @throws IllegalArgumentException if any arguments are allocated within the
   *         heap memory area.
   */
  public NoHeapRealtimeThread(SchedulingParameters scheduling,
                              ReleaseParameters release,
                              MemoryParameters memory,
                              MemoryArea area,
			      ProcessingGroupParameters group, 
			      Runnable logic) 
  {
    // A null name makes the package constructor generate one of the form "NoHeapRealtimeThread-N".
    this(scheduling, release, memory, area, group, logic, null);
  }
  
  
  NoHeapRealtimeThread(SchedulingParameters scheduling,
		       ReleaseParameters release,
		       MemoryParameters memory,
		       MemoryArea area,
		       ProcessingGroupParameters group, 
		       Runnable logic,
		       String iname) {
	// The name is built before any heap check runs, so a rejected construction still consumes a
	// sequence number.
	super(scheduling, release, memory, area, group, logic, 
			(iname == null) ? "NoHeapRealtimeThread-" + 
					nextNoHeapRealtimeThreadNum() : iname);

	// Make sure the MemoryArea isn't allocated in the heap 
	if (area == null || area == HeapMemory.instance() ||
	    (area != null && MemoryArea.getMemoryArea(area) == HeapMemory.instance()) ||
	    (scheduling != null && MemoryArea.getMemoryArea(scheduling) == HeapMemory.instance()) ||
	    (release != null && MemoryArea.getMemoryArea(release) == HeapMemory.instance()) ||
	    (memory != null && MemoryArea.getMemoryArea(memory) == HeapMemory.instance()) ||
	    (group != null && MemoryArea.getMemoryArea(group) == HeapMemory.instance()) ||
	    (logic != null && MemoryArea.getMemoryArea(logic) == HeapMemory.instance()) ||
	    MemoryArea.getMemoryArea(this) == HeapMemory.instance()) {
		throw new IllegalArgumentException("Illegal Memory Area Passed or argument allocated in heap");
	}
	
  }
    
  /**
   * Sets the <code>NoHeapRealtimeThread</code> scheduled to run as soon as possible.
   *
   * @throws MemoryAccessError if the thread or one of its parameter objects is
   * 		allocated within the heap memory area.
   */
  @Override
  public void start(){
  	// These locals hold the current parameters, which may have been replaced through setters since
  	// construction.
  	MemoryParameters mp;
	ProcessingGroupParameters pgp;
	ReleaseParameters rp;
	SchedulingParameters sp;

	/** Making sure the NoHeapRealtimeThread and its associated objects 
			aren't allocated in the heap by checking that they do not report that they are
			allocated in the HeapMemory instance.
	**/
	{
		HeapMemory hm;

		// The constructor checks are repeated here because parameter objects can be swapped after
		// construction. Only objects that are non-null and located in the heap are refused.
		if (((hm = HeapMemory.instance()).equals(MemoryArea.getMemoryArea(this))) )
			throw new MemoryAccessError("Tried starting an NHRT which was allocated in heap");

		if ((mp = getMemoryParameters()) != null)  
			if (hm.equals(MemoryArea.getMemoryArea(mp))) 
		  		throw new MemoryAccessError("Tried starting an NHRT with MemoryParameters allocated on heap");

		if ((pgp = getProcessingGroupParameters()) != null)
			if (hm.equals(MemoryArea.getMemoryArea(pgp)))
		 		throw new MemoryAccessError("Tried starting an NHRT with ProcessingGroupParameters allocated on heap");

		if ((rp = getReleaseParameters()) != null) 
			if (hm.equals(MemoryArea.getMemoryArea(rp)))
		  		throw new MemoryAccessError("Tried starting an NHRT with ReleaseParameters allocated on heap");

		if ((sp = getSchedulingParameters()) != null) 
			if (hm.equals(MemoryArea.getMemoryArea(sp)))
 		 		throw new MemoryAccessError("Tried starting an NHRT with SchedulingParameters allocated on heap");
	}

	// The parent start runs only after every check has passed, so no thread is launched with
	// heap-allocated state.
	super.start();
  }


  private static native void registerNatives1();
  private static synchronized int nextNoHeapRealtimeThreadNum() { return noheaprealtimethreadInitNumber++; }
  private static int noheaprealtimethreadInitNumber = 0;
}
