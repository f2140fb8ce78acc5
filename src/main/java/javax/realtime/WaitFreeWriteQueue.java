package javax.realtime;

import com.sun.rtsjx.Semaphore;

/**
 * This version of the wait-free quwue only supports writing by other than
 * the Java RealtimeThread or Async EventHandler. Reading is done but the
 * Java RealtimeThread or Async EventHandler.
 */
public class WaitFreeWriteQueue {
    /**
     * Same ring layout as WaitFreeReadQueue: queueSize + 1 slots with one spare. Stores and
     * removals are done by the native write0 and read0.
     */
    private Object[]      queue; 
    private volatile int  queueHead;
    private volatile int  queueTail;
    private native static void registerNatives();
    
    static {
	// Natives must be registered before any instance calls write0 or read0.
	registerNatives();
    }
    /**
     * Creates the wait-free queue
     * @param reader The object that extends <code>Runnable</code> that reads
     * objects from the queue. This object which may be null, is
     * usually instance of javax.realtime.RealtimeThread, that is
     * reading from the queue.
     * @param writer The object that extends <code>Runnable</code> that writes
     * objects into the queue. This object which may be null, is
     * usually instance of javax.realtime.RealtimeThread, that is
     * writing to the queue.
     * @param queueSize The number of objects in the queue, which
     * must be greater than 0.
     * @param scope The scope in which to allocate the queue. If null is
     * specified the memory area of the constructed object is used to allocate
     * the queue. In either case the queue must be allocated on in memory that
     * is in scope when accessing the queue.
     * @throws IllegalArgumentException If <code>queueSize</code> is less than
     * one or if the reader or writer is not a Thread or a
     * Schedulable object.
     * @throws MemoryScopeException If <code>scope</code> is neither wait
     * immortal memory nor the current scope,
     */
    public WaitFreeWriteQueue(Runnable reader, Runnable writer,
			      int queueSize, MemoryArea scope) {
	if (queueSize <= 0 ||
	    (reader != null && (!(reader instanceof Thread) &&
				!(reader instanceof Schedulable))) ||
	    (writer != null && (!(writer instanceof Thread) &&
				!(writer instanceof Schedulable))))
	    throw new IllegalArgumentException();
	// A null scope here means this object's own area. The two-argument constructor rejects null
	// instead.
	if (scope == null) scope = MemoryArea.getMemoryArea(this);
	if(reader != null) {
	    MemoryArea r;
	    if(reader instanceof RealtimeThread) {
		r = ((RealtimeThread)reader).getMemoryArea();
	    } else
		if(reader instanceof AsyncEventHandler) {
		    r = ((AsyncEventHandler)reader).getMemoryArea();
		} else {
		    r = ImmortalMemory.instance();
		    // must be some other immortal
		}
	    if (r.depth() > 0) {
		// the reader is in scoped memory, so the queue must be in
		// the same memory area.
		MemoryArea rr = scope;
		while (rr.depth() > r.depth()) rr = rr.parent();
		if (rr != r) throw new	MemoryScopeException();
	    }
	}
	if (writer != null && scope == HeapMemory.instance()) {
            if (writer instanceof NoHeapRealtimeThread) {
		throw new MemoryScopeException();
	    } else {
		if (writer instanceof AsyncEventHandler &&
		    ((AsyncEventHandler) writer).noheap)
		    throw new MemoryScopeException();
	    }
        }
 	
	// otherwise
	if (scope != MemoryArea.getMemoryArea(this)) {
            queue = (Object[])scope.newArray(Object.class, queueSize + 1);
        } else {
	    queue = new Object[queueSize + 1];
	}

        queueHead = 0;
        queueTail = 0;
    }
    
    
    /**
     * 
     * Creates the waot-free queue
     * @param queueSize The number of objects in the queue, which
     * must be greater than 0.
     * @param scope The scope in which to allocate the queue. If null is
     * specified an IllegalArgumentException is thrown. The queue must be
     * allocated on in memory that is in scope when accessing the queue. 
     */
    public WaitFreeWriteQueue(int queueSize, MemoryArea scope)
    {
    	// A null scope is turned into size -1, so the main constructor throws
    	// IllegalArgumentException.
    	this(null, null, scope == null ? -1 : queueSize, scope);
    }

    /**
     * Creates the wait-free queue
     * @param queueSize The number of objects in the queue, which
     * must be greater than 0.
     */
    public WaitFreeWriteQueue(int queueSize)
    {
    	this(null, null, queueSize, null);
    }


    /**
     * This method clears the wait fee from all elements
     * when called the queue will be empty
     */
    public void clear() {
        // Drains under the monitor, so read never blocks here. An InterruptedException is
        // swallowed, and any remaining elements stay in the queue.
        synchronized (this) {
            try {
                while (!isEmpty()) read();
            } catch (InterruptedException e) {
	    }
        }
    }

    /**
     * Returns <code>true</code> if the queue is empty.
     */
    public boolean isEmpty() {
        return queueHead == queueTail;
    }

    /**
     * Returns <code>true</code> if the queue is full
     */
    public boolean isFull() {
        if (queueHead == 0) {
            return queueTail == (queue.length - 1);
	} else return queueTail + 1 == queueHead;
    }

    private native boolean write0(Object o, boolean overwrite);
    private native Object  read0();

    // posted after every write so that a blocked read() can proceed
    private Semaphore sema = new Semaphore();
    private volatile Object forced;

    /**
     * This method performs a blocking read from the queue. The method
     * blocks until there is an object in the queue or until
     * <code>Thread.interrupt</code> is called.
     * @return Next element in the queue.
     * @throws InterruptedException May be throw if the current
     * thread blocks, and it is unblcoked by the
     * <code>interrupt</code> method.
     */
    public synchronized Object read() throws InterruptedException {
        // Every write posts sema, so the loop wakes and rechecks. synchronized admits one reader
        // at a time.
        while (isEmpty()) {
	    sema.sema_wait_interruptible();
        }    
	return read0();
    }

    /**
     * Returns the number of elements in the wait-free queue.
     * @return the number of elements.
     */
    public int size() {
        int head = queueHead;
        int tail = queueTail;
        int res = tail - head;
        // With length 5, head 4 and tail 2 gives -2 + 5 = 3 elements.
        if (res < 0) res += queue.length;
        return res;
    }

    /**
     * This method forces the object onto the queue, overwiting the oldest
     * object if necessary, or throws an IllegalArgumentException if the
     * object is null.
     * @param arg The object to be added.
     * @return If the queue was not full as the argument was added.
     */
    public boolean force(Object arg) {
	  if (arg == null) throw new IllegalArgumentException();
        // Overwrite mode never blocks. The caller receives the inverse of write0's result.
        boolean ret = !write0(arg, true);
	// Posting only at count 0 keeps the count at 0 or 1. The reader is signalled after every write
	// attempt.
	if (sema.sema_count() == 0) {
	    sema.sema_post();
	}
        return ret;
    }

    /**
     * This method performs a non-blocking write to the queue.
     * @param arg The object that is written to the queue.
     * @return True if the write was successful, False would
     * indicate that the oject was not written to the queue
     * as there is no room in the queue.
     * @throws IllegalArgumentException if the object is null.
     */
    public boolean write(Object arg)
    {
	// Null is refused so an element can never be mistaken for an empty slot.
	if (arg == null) throw new IllegalArgumentException();
        // Not synchronized, so a reader blocked in read while holding the monitor cannot stall a
        // writer.
        boolean ret = write0(arg, false);
	if (sema.sema_count() == 0) {
	    sema.sema_post();
	}
	return ret;
    }

}
