package javax.realtime;

import com.sun.rtsjx.Finalizer;

/**
 * An event that releases its handlers. fire() and the VM's own firings (timers, collector events,
 * signals) release every handler through release().
 */
public class AsyncEvent {
    private static native void registerNatives();

    static {
	registerNatives();
    }

    public AsyncEvent() {
	// Drops the handlers once this event is no longer reachable.
	finalizer = new Finalizer();
	finalizer.setReference(this);
    }

    public void addHandler(AsyncEventHandler handler) {
	if (handler == null) {
	    throw new IllegalArgumentException();
	}
	synchronized (this) {
	    // Handlers are compared by identity, and adding one already present changes nothing.
	    for (ObjectList node = handlers; node != null; node = (ObjectList)node.next) {
		if (node.element == handler) {
		    return;
		}
	    }
	    ObjectList node = new ObjectList();
	    node.element = handler;
	    // New handlers go to the front of the list, so release reaches the newest handler first.
	    node.next = handlers;
	    handlers = node;
	}
	// An attached handler keeps its daemon status.
	handler.setAttached();
    }

    /**
     * Removing a handler that is not present does nothing.
     */
    public synchronized void removeHandler(AsyncEventHandler handler) {
	ObjectList previous = null;
	for (ObjectList node = handlers; node != null; node = (ObjectList)node.next) {
	    if (node.element == handler) {
		if (previous == null) {
		    handlers = (ObjectList)node.next;
		} else {
		    previous.next = node.next;
		}
		return;
	    }
	    previous = node;
	}
    }

    // A null handler leaves the event with none.
    public void setHandler(AsyncEventHandler handler) {
	synchronized (this) {
	    // A null handler leaves the list empty.
	    handlers = null;
	}
	if (handler != null) {
	    addHandler(handler);
	}
    }

    public void fire() {
	release();
    }

    final void release() {
	ObjectList node;
	synchronized (this) {
	    // Handlers are released outside the lock from a snapshot of the head. Because new handlers
	    // are prepended, one added during a release waits for the next firing.
	    node = handlers;
	}
	for (; node != null; node = (ObjectList)node.next) {
	    release0((AsyncEventHandler)node.element);
	}
    }

    private static native void release0(AsyncEventHandler handler);

    private ObjectList handlers = null;
    private Finalizer finalizer;
}
