/*
 * Stand-in for the real-time VM: the timed waits of HighResolutionTime. A wait is on the object's
 * monitor, or a sleep when the object is null; an interruption ends it with the pending
 * AsynchronouslyInterruptedException, else with InterruptedException.
 */
package javax.realtime;

final class HighResolutionTimeNatives {
    static void registerNatives() {
    }

    static void relwait0(Object obj, long millis, int nanos) throws InterruptedException {
        waitNanos(obj, millis > Long.MAX_VALUE / 1000000 - 1 ? Long.MAX_VALUE : millis * 1000000 + nanos);
    }

    static void abswait0(Object obj, long millis, int nanos) throws InterruptedException {
        waitNanos(obj, ClockNatives.until(millis, nanos));
    }

    static void waitNanos(Object obj, long nanos) throws InterruptedException {
        AsynchronouslyInterruptedExceptionNatives.throwPending();
        if (nanos <= 0)
            return;
        try {
            if (obj == null)
                Thread.sleep(nanos / 1000000, (int) (nanos % 1000000));
            else
                obj.wait(nanos / 1000000, (int) (nanos % 1000000));
        } catch (InterruptedException e) {
            AsynchronouslyInterruptedExceptionNatives.throwPending();
            throw e;
        }
    }
}
