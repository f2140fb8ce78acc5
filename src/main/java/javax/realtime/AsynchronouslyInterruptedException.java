/*
 * Lets a realtime thread run an Interruptible that can be cut short by firing this exception at
 * it. doInterruptible claims the object for the calling thread under lock, runs the logic, and
 * calls interruptAction if the exception surfaces. Its finally block clears, deactivates and
 * releases the thread's AIE state. enable, disable and fire coordinate through lock: a fire that
 * arrives while disabled, or while no thread owns the object, is remembered and delivered when the
 * owner enables again. A single generic instance is built at class initialization.
 */
package javax.realtime;

public class AsynchronouslyInterruptedException extends InterruptedException {

    static AsynchronouslyInterruptedException genericAIE;

    public static AsynchronouslyInterruptedException getGeneric() {
	return genericAIE;
    }

    public boolean enable() {
	synchronized(lock) {
	    if (!active) {
		return false;
	    }
	    // Only the owning thread can enable; a fire recorded while disabled is delivered at once
	    // through fire0.
	    if (thread == RealtimeThread.currentRealtimeThread() && !enabled) {
		enabled = true;
		if (firePending) {
		    firePending = false;
		    fire0(thread);
		}
		return true;
	    } else {
		return false;
	    }
	}
    }

    public boolean disable() {
	synchronized(lock) {
	    if (!active) {
		return false;
	    }
	    if (thread == RealtimeThread.currentRealtimeThread() && enabled) {
		enabled = false;
		return true;
	    } else {
		return false;
	    }
	}
    }
    
    public boolean isEnabled() {
	if (!active) {
	    return false;
	}
	// Read without the lock; every thread other than the owner sees false.
	if (Thread.currentThread() != thread) {
	    return false;
	}
	return enabled;
    }

    public boolean fire() {
	synchronized(lock) {
	    // Before doInterruptible starts, or once it has cleared thread, a fire is only recorded as
	    // pending.
	    if (thread == null || !enabled) {
		firePending = true;
		return false;
	    }
	    return fire0(thread);
	}
    }
 
    public boolean doInterruptible(Interruptible logic) {
	if (logic == null) {
	    throw new IllegalArgumentException();
	}
	
	synchronized(lock) {
	    // An object already running an interruptible is not reused, and the caller gets false.
	    if (active) {
		return false;
	    }		
	    try {
		thread = RealtimeThread.currentRealtimeThread();
	    } catch (ClassCastException e) {
		throw new IllegalThreadStateException();
	    }
	    enabled = true;
	    firePending = false;
	    active = true;
	}
	
	
	// depth comes from the thread's AIE bookkeeping and is paired with releaseAIE in the finally
	// below.
	depth = thread.newAIE();
	try {
	    try {
	    logic.run(this);
	    } finally {
		    // thread is cleared as soon as logic.run ends, normally or not, so any later fire
		    // becomes pending instead of reaching this thread.
		    thread = null;
	    }
	} catch (AsynchronouslyInterruptedException aie) {
	    logic.interruptAction(aie);
	    return true;
	} finally {
	    clear1();
	    synchronized (lock) {
		active = false;
	    }
	    RealtimeThread.currentRealtimeThread().releaseAIE();
	}
	return true;
    }

    public native boolean happened(boolean cause);
    
    boolean isDoInterruptibleInProcess() {
	return false;
    }

    public static void propagate() {
	throw new UnsupportedOperationException();
    }

    // clear() is meant to be called by the thread which entered
    // doInterruptible().
    public boolean clear() {
	if (!(Thread.currentThread() instanceof RealtimeThread)) {
	    throw new IllegalThreadStateException("AsynchronouslyInterruptedException.clear() must be called from a realtime thread.");
	}
	return clear1();
    }

    private static native void registerNatives();

    static {
	registerNatives();
	// The generic instance gets depth 0 and an empty stack trace.
	genericAIE = new AsynchronouslyInterruptedException();
	genericAIE.depth = 0;
	genericAIE.setStackTrace(new StackTraceElement[0]);
    }

    private native boolean clear1();

    private native boolean fire0(RealtimeThread t);
    
    private boolean firePending = false;

    private boolean enabled = false;

    private boolean active = false;

    private RealtimeThread thread;

    int depth;

    Object lock = new Object();

}
