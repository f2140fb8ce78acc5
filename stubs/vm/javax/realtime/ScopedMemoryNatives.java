/*
 * Stand-in for the real-time VM: the natives of ScopedMemory, over the scope state that
 * MemoryAreaNatives keeps.
 */
package javax.realtime;

final class ScopedMemoryNatives {
    static void registerNatives1() {
    }

    static int initScopedMemory(ScopedMemory scope, long size) {
        return MemoryAreaNatives.state(scope).id;
    }

    static void reserveParent(MemoryArea child, MemoryArea parent) {
        MemoryAreaNatives.reserveParent(child, parent);
    }

    static int getReferenceCount0(ScopedMemory scope) {
        synchronized (MemoryAreaNatives.LOCK) {
            return MemoryAreaNatives.state(scope).count;
        }
    }

    // The portal must live in the scope itself; null clears it.
    static void setPortal0(ScopedMemory scope, Object portal) {
        if (portal != null && MemoryArea.getMemoryArea(portal) != scope)
            throw new IllegalAssignmentError("the portal is not allocated in " + scope);
        synchronized (MemoryAreaNatives.LOCK) {
            MemoryAreaNatives.state(scope).portal = portal;
        }
    }

    static Object getPortal0(ScopedMemory scope) {
        synchronized (MemoryAreaNatives.LOCK) {
            return MemoryAreaNatives.state(scope).portal;
        }
    }

    static int depth(ScopedMemory scope) {
        MemoryArea parent = parent(scope);
        return parent == null ? 1 : parent.depth() + 1;
    }

    static MemoryArea parent(ScopedMemory scope) {
        synchronized (MemoryAreaNatives.LOCK) {
            return MemoryAreaNatives.state(scope).parent;
        }
    }

    // Waits until no thread is inside the scope, or until the absolute time (m, n); m -1: no limit.
    static void join0(ScopedMemory scope, long m, int n) throws InterruptedException {
        AsynchronouslyInterruptedExceptionNatives.throwPending();
        synchronized (MemoryAreaNatives.LOCK) {
            MemoryAreaNatives.State s = MemoryAreaNatives.state(scope);
            while (s.count > 0) {
                long left = m == -1 ? 0 : ClockNatives.until(m, n);
                if (m != -1 && left <= 0)
                    return;
                try {
                    MemoryAreaNatives.LOCK.wait(left / 1000000, (int) (left % 1000000));
                } catch (InterruptedException e) {
                    AsynchronouslyInterruptedExceptionNatives.throwPending();
                    throw e;
                }
            }
        }
    }

    static void joinAndEnter0(ScopedMemory scope, long m, int n, Runnable logic)
        throws InterruptedException {
        join0(scope, m, n);
        MemoryAreaNatives.enter0(scope, logic);
    }
}
