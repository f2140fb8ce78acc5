/*
 * Stand-in for the real-time VM: the ring of WaitFreeWriteQueue. write0 puts an element in a free
 * slot (true), or when the ring is full fails, or with overwrite replaces the newest element
 * (false); read0 takes the oldest, null when empty.
 */
package javax.realtime;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

final class WaitFreeWriteQueueNatives {
    private static final VarHandle QUEUE, HEAD, TAIL;

    static {
        try {
            MethodHandles.Lookup l = MethodHandles.privateLookupIn(WaitFreeWriteQueue.class, MethodHandles.lookup());
            QUEUE = l.findVarHandle(WaitFreeWriteQueue.class, "queue", Object[].class);
            HEAD = l.findVarHandle(WaitFreeWriteQueue.class, "queueHead", int.class);
            TAIL = l.findVarHandle(WaitFreeWriteQueue.class, "queueTail", int.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void registerNatives() {
    }

    static boolean write0(WaitFreeWriteQueue q, Object o, boolean overwrite) {
        Object[] ring = (Object[]) QUEUE.get(q);
        int tail = (int) TAIL.getVolatile(q);
        int next = (tail + 1) % ring.length;
        if (next != (int) HEAD.getVolatile(q)) {
            ring[tail] = o;
            TAIL.setVolatile(q, next);
            return true;
        }
        if (overwrite)
            ring[(tail + ring.length - 1) % ring.length] = o;
        return false;
    }

    static Object read0(WaitFreeWriteQueue q) {
        Object[] ring = (Object[]) QUEUE.get(q);
        int head = (int) HEAD.getVolatile(q);
        if (head == (int) TAIL.getVolatile(q))
            return null;
        Object o = ring[head];
        ring[head] = null;
        HEAD.setVolatile(q, (head + 1) % ring.length);
        return o;
    }
}
