package javax.realtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * A memory area of type 3 that keeps a reference count, an optional portal object and an optional
 * attached Runnable.
 */
public abstract class ScopedMemory extends MemoryArea {

	/**
	 * Creates a scoped memory region.
	 * <P>
	 * 
	 * @param size
	 *            size of the region.
	 * 
	 */
	public ScopedMemory(long size) {
		this(size, /* logic */null);
	}

	/**
	 * Creates a scoped memory region.
	 * <P>
	 * 
	 * @param size
	 *            size of the region.
	 * @param logic
	 *            attachment
	 * 
	 */
	public ScopedMemory(long size, Runnable logic) {
		super(size);
		// Marks the area as scoped before the native side allocates the region.
		memoryType = 3;
		attachedRunnable = logic;
		initScopedMemory(size);
	}

	/**
	 * Creates a scoped memory region.
	 * <P>
	 * 
	 * @param size
	 *            size of region.
	 * 
	 */
	public ScopedMemory(SizeEstimator size) {
		this(size, /* logic */null);
	}

	/**
	 * Creates a scoped memory region.
	 * <P>
	 * 
	 * @param size
	 *            size of the region.
	 * @param logic
	 *            attachment
	 * 
	 */
	public ScopedMemory(SizeEstimator size, Runnable logic) {
		super(size);
		memoryType = 3;
		attachedRunnable = logic;
		// Only the estimate at construction time is used; later reserve calls on the estimator do
		// not resize this region.
		initScopedMemory(size.getEstimate());
	}

	/**
	 * Enters this ScopedMemory.
	 * <P>
	 * 
	 */
	public void enter() {
		super.enter();
	}

	/**
	 * Enters this ScopedMemory and executes the given logic in it.
	 * <P>
	 * 
	 * @param logic
	 *            the logic to execute.
	 * 
	 */
	public void enter(Runnable logic) {
		super.enter(logic);
	}

	/**
	 * Executes the run method of the given Runnable object in this scope.
	 * <p>
	 * 
	 * @param logic
	 *            the logic to execute.
	 * 
	 */
	public void executeInArea(Runnable logic) {
		super.executeInArea(logic);
	}

	/**
	 * Returns the maximum amount of memory in bytes that can be allocated.
	 * <P>
	 * 
	 * @return the maximum amount of memory in bytes that can be allocated.
	 * 
	 */
	public long getMaximumSize() {
		return size();
	}

	/**
	 * Returns the portal object of this ScopedMemory.
	 * <P>
	 * 
	 * @return the portal associated with this ScopedMemory.
	 * 
	 */
	public synchronized Object getPortal() {
		return getPortal0();
	}

	/**
	 * Returns the reference count of this ScopedMemory.
	 * <P>
	 * 
	 * @return the reference count.
	 * 
	 */
	public int getReferenceCount() {
		return getReferenceCount0();
	}

	/**
	 * Waits until there are zero references to this ScopedMemory.
	 */
	public void join() throws InterruptedException {
		// -1 ms with 0 ns means waiting with no time limit.
		join0(-1, 0);
	}

	/**
	 * Waits until there are zero references to this ScopedMemory or the given
	 * time is reached.
	 * 
	 * @param timeout
	 *            - the time limit of the wait
	 */
	public void join(HighResolutionTime timeout) throws InterruptedException {
		// The wait limit is turned into an absolute time, so a relative timeout counts from this
		// call.
		AbsoluteTime t = timeout.convertToThreadAllocatedAbsolute();
		join0(t.milliseconds, t.nanoseconds);
	}

	/**
	 * Waits until there are zero references to this ScopedMemory, then
	 * enters it with the attached Runnable.
	 * 
	 * This method will throw IllegalArgumentException if there is no
	 * Runnable attached.
	 * 
	 */
	public void joinAndEnter() throws InterruptedException {
		// The no-argument forms need a Runnable given to the constructor; without one they throw
		// IllegalArgumentException.
		if (attachedRunnable != null) {
			joinAndEnter0(-1,0,attachedRunnable);
		} else {
			throw new IllegalArgumentException(
					"MemoryArea did not have a Runnable attached");
		}
	}

	/**
	 * Waits until there are zero references to this ScopedMemory or the given
	 * time is reached, then enters it with the attached Runnable.
	 * 
	 * This method will throw IllegalArgumentException if there is no
	 * Runnable attached.
	 * 
	 * @param timeout
	 *            - the time limit of the wait
	 */
	public void joinAndEnter(HighResolutionTime timeout)
			throws InterruptedException {
		if (attachedRunnable != null) {
			AbsoluteTime t = timeout.convertToThreadAllocatedAbsolute();
			joinAndEnter0(t.milliseconds, t.nanoseconds, attachedRunnable);
		} else {
			throw new IllegalArgumentException(
					"MemoryArea did not have a Runnable attached");
		}
	}

	/**
	 * Waits until there are zero references to this ScopedMemory, then
	 * enters it with the given logic.
	 * 
	 * @param r
	 *            - the logic to execute; must not be null
	 */
	public void joinAndEnter(Runnable r) throws InterruptedException {
		if (r == null)
			throw new NullPointerException();
		joinAndEnter0(-1,0,r);
	}

	/**
	 * Waits until there are zero references to this ScopedMemory or the given
	 * time is reached, then enters it with the given logic.
	 * 
	 * @param r
	 *            - the logic to execute; must not be null
	 * @param timeout
	 *            - the time limit of the wait
	 */
	public void joinAndEnter(Runnable r, HighResolutionTime timeout)
			throws InterruptedException {
		if (r == null)
			throw new NullPointerException();
		AbsoluteTime t = timeout.convertToThreadAllocatedAbsolute();
		joinAndEnter0(t.milliseconds, t.nanoseconds, r);
	}

	/**
	 * Allocates an array of the given element type and length in this memory
	 * area.
	 * <P>
	 * 
	 * @param type
	 *            of the array elements.
	 * @param number
	 *            of elements to be created.
	 * 
	 */
	public Object newArray(Class type, int number) {
		return super.newArray(type, number);
	}

	/**
	 * Allocates an instance of the given class in this memory area.
	 * <P>
	 * 
	 * @param clazz
	 *            is the type to be instantiated.
	 * 
	 * @return the newly instantiated object.
	 * 
	 */
	public Object newInstance(Class clazz) throws IllegalAccessException,
			InstantiationException {
		return newInstance_internal(clazz);
	}

	/**
	 * Allocates an instance in this memory area by invoking the given
	 * constructor.
	 * <P>
	 * 
	 * @param constructor
	 *            constructor to be invoked.
	 * @param parms
	 *            argument values to be passed to the constructor.
	 * 
	 * @return the newly instantiated object.
	 * 
	 */
	public Object newInstance(Constructor constructor,
			Object[] parms) throws IllegalAccessException,
			InstantiationException, InvocationTargetException {
		return newInstance_internal(constructor, parms);
	}

	/**
	 * Sets the portal object of this ScopedMemory.
	 * <P>
	 * 
	 * @param object
	 *            to be assigned to the portal attribute
	 * 
	 */
	public synchronized void setPortal(Object object) {
		setPortal0(object);
	}

	public String toString() {
		return new String("ScopedMemory # " + myMemoryInfoId());
	}

	/**
	 * A thread that is not a RealtimeThread is reported as MemoryAccessError instead of
	 * ClassCastException.
	 */
	private RealtimeThread getCurrentThread() {
		try {
			return RealtimeThread.currentRealtimeThread();
		} catch (ClassCastException e) {
			throw new MemoryAccessError(
					"Current thread is not a RealtimeThread");
		}
	}

	private Object boosting_lock = new Object();

	// Native Methods
	static native void registerNatives1();

	static native void reserveParent(MemoryArea child, MemoryArea parent);

	native int initScopedMemory(long size);

	private native int getReferenceCount0();

	private native void setPortal0(Object g);

	private native Object getPortal0();

	native void join0(long m, int n);

	native void joinAndEnter0(long m, int n, Runnable runnable);

	final native int depth();

	native MemoryArea parent();

	native long initScopedPhysicalMemory(long size);

	native void releaseScopedPhysicalMemory(long begin, long size);

	static {
		registerNatives1();
	}
}
