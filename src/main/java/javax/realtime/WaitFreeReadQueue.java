package javax.realtime;

import com.sun.rtsjx.Semaphore;

/**
 * <p> This is a version of the read end of wait-free queues that can be shared
 * between Java RealtimeThreads and Async Event handlers.
 * <p> This class implements a wait-free queue that supplies methods to support
 * non-blocking reads and writes. To provide the non-blocking property the
 * constructor requires two instances of <code>Runnable</code> and an optional
 * scope, which are discussed bellow.
 * <p> There are no restrictions on who can read from the queue as long as the
 * reader is current RealtimeThread, but if an <code>Releasable</code> object is
 * specified the same object must make all non-blocking reads from the queue. If
 * an <code>Releasable</code> object is specified then all writes are
 * return false, if the current RealtimeThread is not this <code>Releasable
 * </code> object.
 * <p> There are no restrictions on who can call blocking write, but the write
 * will block until space is available in the queue. As with non-blocking reads,
 * if an <code>Releasable</code> object is specified, the same object must call
 * the blocking write and non-blocking writes must only be called blocking
 * write.
 * <p> There are no restrictions on who can call the <code>size</code> or <code>
 * clear</code> methods.
 * <p> When the queue is full, non-blocking writes will return false, while
 * blocking writes will block.
 */
public class WaitFreeReadQueue
{
    /**
     * Ring buffer with one spare slot. head == tail means empty, and tail one behind head means
     * full. With queueSize 3, length is 4 and at most 3 elements are held.
     */
    private final Object[]  queue;
    private volatile int queueHead;
    private volatile int queueTail;
    /**
     * Single-slot array in the queue's memory area. Storing into it tests whether an object may be
     * placed in the queue.
     */
    private final Object[]  dummy;

    /**
     * fullSemaphore wakes a blocked writer after a read or clear. emptySemaphore, if present,
     * wakes waitForData after a write.
     */
    private Semaphore fullSemaphore;
    private Semaphore emptySemaphore;

    /**
     * Constructor for WaitFreeReadQueue with unspecified reader and writer.
     * If <code>area</code> is <code>null</code> an
     * <code>IllegalArgumentException</code> is thrown.
     *
     * @param queueSize size of the queue + 1;
     * @param area the memory area used to allocate the queue
     * @param waitForData This controls if a Semaphore is used to allow the
     * RealtimeThread that declares the queue to wait for data.
     * @throws IllegalArgumentException if args is <= 0
     */
    public WaitFreeReadQueue(int queueSize, MemoryArea area,
                             boolean waitForData)
    {
        // A null area is turned into size -1, so the main constructor rejects it with
        // IllegalArgumentException.
        this(null, null,
             area == null ? -1 : queueSize,
             area,
             waitForData);
    }

    /**
     * This is just like the WaitFreeReadQueue where <code>area</code> is set
     * to <code>ImmortalMemory.instance()</code>.
     */
    public WaitFreeReadQueue(int queueSize, boolean waitForData)
    {
        this(null, null, queueSize, ImmortalMemory.instance(), waitForData);
    }

    /**
     * Constructor for WaitFreeReadQueue without a Semaphore to wait for data.
     */
    public WaitFreeReadQueue(Runnable reader, Runnable writer,
			     int queueSize, MemoryArea area)
    {
        this(reader, writer, queueSize, area, false);
    }

    /**
     * Constructor for WaitFreeReadQueue with the added awareness of where
     * the queue will be created.
     * @param reader The object that extends <code>Runnable</code> that reads
     * objects from the queue. This object which may be null, is
     * usually instance of javax.realtime.RealtimeThread, that is
     * reading from the queue.
     * @param writer The object that extends <code>Runnable</code> that writes
     * objects into the queue. This object which may be null, is
     * usually instance of javax.realtime.RealtimeThread, that is
     * writing to the queue.
     * @param queueSize size of the queue + 1;
     * @param area the memory area used to allocate the queue
     * @param waitForData This controls if a Semaphore is used to allow the
     * RealtimeThread that declares the queue to wait for data.
     * @throws IllegalArgumentException If <code>queueSize</code> is less than
     * one or if the reader or writer is not a Thread or a
     * Schedulable object.
     * @throws MemoryScopeException If <code>memory</code> is neither wait
     * immortal memory nor the current scope
     */
    public WaitFreeReadQueue(Runnable reader, Runnable writer,
			     int queueSize, MemoryArea area,
			     boolean waitForData)
    {
	if (queueSize <= 0 ||
	    (reader != null && (!(reader instanceof Thread) &&
				!(reader instanceof Schedulable))) ||
	    (writer != null && (!(writer instanceof Thread) &&
				!(writer instanceof Schedulable))))
	    throw new IllegalArgumentException();
	if (area == null) {
            area = MemoryArea.getMemoryArea(this);
        }
	if(reader != null) {
	    MemoryArea r;
	    if(reader instanceof RealtimeThread) {
		r = ((RealtimeThread)reader).getMemoryArea();
	    } else {
		if(reader instanceof AsyncEventHandler) {
		    r = ((AsyncEventHandler)reader).getMemoryArea();
		} else {
		    r = ImmortalMemory.instance(); // must be some other immortal
		}
	    }
	    // For a scoped reader, walk the queue's area up to the reader's depth. The area must be
	    // the reader's own area or nested inside it.
	    if (r.depth() > 0) {
                // the reader is in scoped memory, so the queue must be in
                // the same memory area.
                MemoryArea rr = area;
                while (rr.depth() > r.depth())
                    rr = rr.parent();
                if (rr != r)
                    throw new MemoryScopeException();
            }
	}
	// No-heap writers may not reference heap objects, so a heap-allocated queue is refused for
	// them.
	if (writer != null && area == HeapMemory.instance()) {
            if (writer instanceof NoHeapRealtimeThread) {
		throw new MemoryScopeException();
	    } else {
		if (writer instanceof AsyncEventHandler &&
		    ((AsyncEventHandler) writer).noheap) {
		    throw new MemoryScopeException();
		}
	    }
        }

	// otherwise
	if (area != MemoryArea.getMemoryArea(this)) {
            // newArray allocates in the requested area. Plain new is used only when that area is
            // this object's own.
            queue = (Object[])area.newArray(Object.class, queueSize + 1);
	    dummy = (Object[])area.newArray(Object.class, 1);
	} else {
	    queue = new Object[queueSize + 1];
	    dummy = new Object [1];
	}

        queueHead = 0;
        queueTail = 0;

        fullSemaphore = new Semaphore();
        if (waitForData)
            emptySemaphore = new Semaphore();
        else
	  emptySemaphore = null;
    }


    /**
     * This method clears the wait fee from all elements
     * when called the queue will be empty
     */
    public void clear()
    {
	// Empties the queue by moving tail back to head. Slots keep their old references until they
	// are overwritten.
	queueTail = queueHead;
	// Posting only at count 0 keeps the count at 0 or 1, so it works as a wake-up flag.
	if (fullSemaphore.sema_count() == 0) {
	    fullSemaphore.sema_post();
	}
    }

    /**
     * Returns <code>true</code> if the queue is empty.
     */
    public boolean isEmpty()
    {
        return queueHead == queueTail;
    }
    /**
     * Returns <code>true</code> if the queue is full
     */
    public boolean isFull()
    {
        // With length 4, head 0 and tail 3 is full, and head 2 and tail 1 is full.
        if (queueHead == 0) {
            return queueTail == (queue.length - 1);
	} else {
	  return queueTail + 1 == queueHead;
	}
    }

    /**
     * This method performs a non-blocking read from the queue. The method
     * does not block when the queue is empty.
     * @return Next element in the queue, or null if the queue is
     * empty.
     */
    public Object read()
    {
	if (isEmpty())
	    return null;
        int head = queueHead;
        Object ret = queue[head];
	/*
        we increment head after we read object, so that if we get
        interrupted during read, the buffer index stays correct.
        Otherise, value read from buffer will be changed by the
        write end while we are reading it.
        */
        head++;
        if (head == queue.length)
            queueHead = 0;
        else
            queueHead = head;
	// Wakes one writer blocked on a full queue.
	if (fullSemaphore.sema_count() == 0)
	    fullSemaphore.sema_post();
        return ret;
    }

    /**
     * Returns the number of elements in the wait-free queue.
     * @return the number of elements.
     */
    public int size()
    {
        int head = queueHead;
        int tail = queueTail;
        // Tail minus head, wrapped. With length 4, head 3 and tail 1 gives 1 - 3 = -2, plus 4 = 2
        // elements.
        int res = tail - head;
        if (res < 0)
            res += queue.length;
        return res;
    }

    /**
     * Blocks until there is at least one element in the wait-free queue,
     * or an InterruptedException is thrown.
     */
    public void waitForData() throws InterruptedException
    {
        if (emptySemaphore == null)
            throw new UnsupportedOperationException();
       // The loop rechecks because the semaphore only signals. The repost afterwards keeps the
       // next call or another waiter from stalling.
       while (isEmpty()) {
	   emptySemaphore.sema_wait_interruptible();
	}
       if (emptySemaphore.sema_count() == 0)
	   emptySemaphore.sema_post();
    }


    /**
     * This method performs a blocking write to the queue, blocking
     * until space is available in the queue.
     * @param o The object that is written to the queue.
     * @throws InterruptedException May be throw if the current
     * thread blocks but it is unblcoked by the
     * <code>interrupt</code> method.
     * @throws MemoryScopeException if the queue cannot be reased by this
     * thread.
     */
    public synchronized void write(Object o) throws InterruptedException
    {
	// Null is refused because read uses null to mean empty.
	if (o == null)
            throw new IllegalArgumentException();
	try {
	  // Storing into dummy triggers the memory scope check before the writer blocks or touches the
	  // queue.
	  dummy[0] = o;
        } catch (IllegalAssignmentError iae) { 
	  throw new MemoryScopeException();
        }
	// set the dummy array back to null after the assignment
	// to avoid an unnecessary scope check when next this method is called.
	dummy[0] = null;

/*
 * Are we full. If so wait until not full.
 */
	while (isFull()) {
	    // synchronized admits one writer at a time. read takes no lock and never waits.
	    fullSemaphore.sema_wait_interruptible();
	}
	int tail = queueTail;
	// The element is stored before the volatile tail is published, so a reader never sees the
	// index before the element.
	queue[tail++] = o;
        if (tail == queue.length)
            tail = 0;
	queueTail = tail;
	if (emptySemaphore != null &&
	    emptySemaphore.sema_count() == 0) {
	    emptySemaphore.sema_post();
	}
    }

}
