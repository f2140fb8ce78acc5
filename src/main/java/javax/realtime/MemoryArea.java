package javax.realtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Base of every memory area. The VM keeps, per thread, the stack of areas entered and remembers
 * the area each object was allocated in; enter, executeInArea and the allocation methods make
 * this area the current one while they run.
 */
public abstract class MemoryArea {
    MemoryArea(long size) {
	// Negative sizes are rejected, and 0 is allowed.
	if (size < 0) {
	    throw new IllegalArgumentException();
	}
	this.size = size;
    }

    MemoryArea(SizeEstimator size) {
	// The estimate is taken once, when the area is built, and later changes to the estimator have
	// no effect.
	this(size.getEstimate());
    }

    public void enter() {
	// The no-argument form runs the Runnable given at construction.
	if (attachedRunnable == null) {
	    throw new IllegalArgumentException("MemoryArea did not have a Runnable attached");
	}
	// The attached Runnable runs with this area as the current allocation area.
	enter0(attachedRunnable);
    }

    public void enter(Runnable logic) {
	if (logic == null) {
	    throw new IllegalArgumentException();
	}
	enter0(logic);
    }

    public void executeInArea(Runnable logic) {
	if (logic == null) {
	    throw new IllegalArgumentException();
	}
	executeInArea0(logic);
    }

    public static MemoryArea getMemoryArea(Object object) {
	if (object == null) {
	    throw new IllegalArgumentException();
	}
	// Null is rejected before the native lookup.
	return getMemoryArea0(object);
    }

    public long memoryConsumed() {
	return memoryConsumed0();
    }

    public long memoryRemaining() {
	return memoryRemaining0();
    }

    public long size() {
	return size;
    }

    public Object newArray(Class type, int number) {
	// Void and negative lengths are rejected, while a length of 0 is allowed.
	if (type == null || type == Void.TYPE || number < 0) {
	    throw new IllegalArgumentException();
	}
	return newArray0(type, number);
    }

    public Object newInstance(Class type)
	throws IllegalAccessException, InstantiationException {
	return newInstance_internal(type);
    }

    public Object newInstance(Constructor c, Object[] args)
	throws IllegalAccessException, InstantiationException, InvocationTargetException {
	return newInstance_internal(c, args);
    }

    Object newInstance_internal(Class type)
	throws IllegalAccessException, InstantiationException {
	// A null class is rejected before the native allocation.
	if (type == null) {
	    throw new IllegalArgumentException();
	}
	return newInstance0(type);
    }

    Object newInstance_internal(Constructor c, Object[] args)
	throws IllegalAccessException, InstantiationException, InvocationTargetException {
	// A null constructor is rejected, and args are passed through unchanged.
	if (c == null) {
	    throw new IllegalArgumentException();
	}
	return newInstance1(c, args);
    }

    int getMemoryType() {
	return memoryType;
    }

    // Heap and immortal memory have no parent and depth 0; ScopedMemory overrides both.
    int depth() {
	return 0;
    }

    MemoryArea parent() {
	return null;
    }

    // 1 heap, 2 immortal, 3 scoped, 4 immortal physical, 5 scoped physical
    int memoryType;
    Runnable attachedRunnable;
    /**
     * Fixed at construction, so size() never changes.
     */
    private long size;

    private static native void registerNatives();
    static native long estimateSize(int length, Class type);
    native int myMemoryInfoId();
    private static native MemoryArea getMemoryArea0(Object object);
    private native void enter0(Runnable logic);
    private native void executeInArea0(Runnable logic);
    private native long memoryConsumed0();
    private native long memoryRemaining0();
    private native Object newArray0(Class type, int number);
    private native Object newInstance0(Class type);
    private native Object newInstance1(Constructor c, Object[] args);

    static {
	registerNatives();
    }
}
