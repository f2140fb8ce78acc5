/*
 * Stand-in for the real-time VM: asynchronous interruption. A fired interruption is pending for its
 * thread, which is interrupted with Thread's own interrupt; the VM's blocking natives end by
 * throwing the pending exception. It stays pending inside its doInterruptible until cleared, and
 * is spent once thrown anywhere else. Code that never blocks in the VM and never asks happened()
 * is not interrupted.
 */
package javax.realtime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.VarHandle;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class AsynchronouslyInterruptedExceptionNatives {
    private static final Map<Thread, AsynchronouslyInterruptedException> pending =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final VarHandle THREAD;
    private static final MethodHandle JDK_INTERRUPT;

    static {
        try {
            THREAD = MethodHandles.privateLookupIn(AsynchronouslyInterruptedException.class, MethodHandles.lookup())
                .findVarHandle(AsynchronouslyInterruptedException.class, "thread", RealtimeThread.class);
            JDK_INTERRUPT = MethodHandles.lookup()
                .findVirtual(RealtimeThread.class, "jdkInterrupt", MethodType.methodType(void.class));
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void registerNatives() {
    }

    static void post(RealtimeThread t, AsynchronouslyInterruptedException aie) {
        pending.put(t, aie);
        try {
            JDK_INTERRUPT.invoke(t);
        } catch (Throwable e) {
            throw new InternalError(e);
        }
    }

    // Whether t is inside the doInterruptible of aie, decided before t can run.
    static boolean fire0(AsynchronouslyInterruptedException aie, RealtimeThread t) {
        boolean inside = THREAD.get(aie) == t;
        post(t, aie);
        return inside;
    }

    public static void throwPending() throws AsynchronouslyInterruptedException {
        Thread t = Thread.currentThread();
        AsynchronouslyInterruptedException aie = pending.get(t);
        if (aie == null)
            return;
        if (THREAD.get(aie) != t)
            pending.remove(t);
        Thread.interrupted();
        throw aie;
    }

    static boolean happened(AsynchronouslyInterruptedException aie, boolean propagate)
        throws AsynchronouslyInterruptedException {
        if (pending.get(Thread.currentThread()) != aie)
            return false;
        if (propagate) {
            Thread.interrupted();
            throw aie;
        }
        return true;
    }

    static boolean clear1(AsynchronouslyInterruptedException aie) {
        if (!pending.remove(Thread.currentThread(), aie))
            return false;
        Thread.interrupted();
        return true;
    }
}
