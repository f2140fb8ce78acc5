/*
 * Stand-in for the real-time VM: a counting semaphore per Semaphore, its handle in _vm_semaphore.
 * The interruptible wait ends with the pending AsynchronouslyInterruptedException.
 */
package com.sun.rtsjx;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import javax.realtime.AsynchronouslyInterruptedExceptionNatives;
import javax.realtime.ReleaseParametersNatives;

final class SemaphoreNatives {
    private static final Map<Semaphore, java.util.concurrent.Semaphore> semaphores =
        Collections.synchronizedMap(new WeakHashMap<>());
    private static final VarHandle HANDLE;

    static {
        try {
            HANDLE = MethodHandles.privateLookupIn(Semaphore.class, MethodHandles.lookup())
                .findVarHandle(Semaphore.class, "_vm_semaphore", long.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void registerNatives1() {
    }

    static void init0(Semaphore s) {
        semaphores.put(s, new java.util.concurrent.Semaphore(0));
        HANDLE.set(s, ReleaseParametersNatives.newHandle());
    }

    static void sema_wait(Semaphore s) {
        semaphores.get(s).acquireUninterruptibly();
    }

    static void sema_wait_interruptible(Semaphore s) throws InterruptedException {
        AsynchronouslyInterruptedExceptionNatives.throwPending();
        try {
            semaphores.get(s).acquire();
        } catch (InterruptedException e) {
            AsynchronouslyInterruptedExceptionNatives.throwPending();
            throw e;
        }
    }

    static boolean sema_trywait(Semaphore s) {
        return semaphores.get(s).tryAcquire();
    }

    static boolean sema_post(Semaphore s) {
        semaphores.get(s).release();
        return true;
    }

    static int sema_count(Semaphore s) {
        return semaphores.get(s).availablePermits();
    }
}
