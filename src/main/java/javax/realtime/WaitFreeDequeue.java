package javax.realtime;

/**
 * This class implements a wait-free queue that supplies methods to support
 * non-blocking reads and writes.
 */
public class WaitFreeDequeue
{
    /**
     * Two independent queues. nonBlockingWrite, blockingRead and force use writeQueue;
     * blockingWrite and nonBlockingRead use readQueue. An element can only be read through the
     * method paired with the one that wrote it.
     */
    private WaitFreeWriteQueue writeQueue;
    private WaitFreeReadQueue  readQueue;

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
    public WaitFreeDequeue(Runnable reader, Runnable writer,
			   int queueSize, MemoryArea scope)
    {
	/*
	 * Create the two wait free queues
	 */
	writeQueue = new WaitFreeWriteQueue(reader, writer,
					    queueSize, scope);
	// Both queues get the same arguments, so each validates them separately and allocates
	// queueSize + 1 slots in the given scope.
	readQueue = new WaitFreeReadQueue(reader, writer,
					    queueSize, scope);
    }

    /**
     * This method performs a non-blocking read from the queue.
     * @return Next element in the queue, or null if the queue is
     * empty.
     */
    public Object nonBlockingRead()
    {
	// Returns null when empty. Writes reject null, so a null result always means empty.
	return readQueue.read();
    }

    /**
     * This method performs a blocking write to the queue, blocking
     * until space is available in the queue.
     * @param object The object that is written to the queue.
     * @throws InterruptedException May be throw if the current
     * thread blocks, and it is unblcoked by the
     * <code>interrupt</code> method.
     */
    public void blockingWrite(Object object) throws InterruptedException
    {
	// Blocks the caller only while readQueue is full.
	readQueue.write(object);
    }

    /**
     * This method performs a non-blocking write to the queue.
     * @param object The object that is written to the queue.
     * @return True if the write was successful, False would
     * indicate that the oject was not written to the queue
     * as there is no room in the queue.
     */
    public boolean nonBlockingWrite(Object object)
    {
	return writeQueue.write(object);
    }

    /**
     * This method performs a blocking read from the queue. The method
     * blocks until there is an object in the queue or until
     * <code>Thread.interrupt</code> is called.
     * @return Next element in the queue.
     * @throws InterruptedException May be throw if the current
     * thread blocks, and it is unblcoked by the
     * <code>interrupt</code> method.
     */
    public Object blockingRead() throws InterruptedException
    {
	return writeQueue.read();
    }

    /**
     * This method forces an Object to the queue, overwriting an object that
     * has been placed by the reader if necessary.
     * @param object The Object to be added.
     * @return Returns true if the Object was the first to be added to the
     * dequeue.
     */
    public boolean force(Object object)
    {
	// Every exception, including IllegalArgumentException for a null argument, comes back as
	// false. A false result therefore does not tell a rejected argument apart from a full queue.
	try {
	    return writeQueue.force(object);
	} catch (Exception e) {
            return false;
	}
    }
}
