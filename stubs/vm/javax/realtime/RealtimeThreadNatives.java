/*
 * Stand-in for the real-time VM: the natives of RealtimeThread. Priorities and parameters are not
 * enforced: the stand-in reads the Java objects when it needs a value. A periodic thread is
 * released at start + k x period of its PeriodicParameters (a relative start counts from start()).
 */
package javax.realtime;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class RealtimeThreadNatives {
    static final class Periodic {
        long last = -1;
        boolean descheduled;
    }

    private static final Map<Thread, Long> starts = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Thread, Periodic> periodics = Collections.synchronizedMap(new WeakHashMap<>());

    static void registerNatives() {
    }

    static int getStackDepth() {
        return MemoryAreaNatives.stack().size();
    }

    static MemoryArea getCurrentMemoryArea0() {
        return MemoryAreaNatives.current();
    }

    static MemoryArea getOuterMemoryArea1(int index) {
        java.util.ArrayList<MemoryArea> stack = MemoryAreaNatives.stack();
        return index >= 0 && index < stack.size() ? stack.get(index) : null;
    }

    static void start1(RealtimeThread t, MemoryArea area) {
        starts.putIfAbsent(t, ClockNatives.nanos(Instant.now()));
        MemoryAreaNatives.holdWhileAlive(t, area);
    }

    static void setReleaseParameters0(RealtimeThread t, long info) {
    }

    static void setSchedulingParameters0(RealtimeThread t, long info) {
    }

    static void setProcessingGroupParameters0(RealtimeThread t, long info) {
    }

    static void setMemoryParameters0(RealtimeThread t, long info) {
    }

    // Real-time priorities are not enforced: the JDK thread gets the nearest JDK priority.
    public static void setPriority(Thread t, int priority) {
        t.setPriority(Math.max(Thread.MIN_PRIORITY, Math.min(priority, Thread.MAX_PRIORITY)));
    }

    static void interrupt1(RealtimeThread t, AsynchronouslyInterruptedException aie) {
        AsynchronouslyInterruptedExceptionNatives.post(t, aie);
    }

    static Periodic periodic(Thread t) {
        return periodics.computeIfAbsent(t, k -> new Periodic());
    }

    static void deschedulePeriodic0(RealtimeThread t) {
        Periodic p = periodic(t);
        synchronized (p) {
            p.descheduled = true;
        }
    }

    static void schedulePeriodic0(RealtimeThread t) {
        Periodic p = periodic(t);
        synchronized (p) {
            p.descheduled = false;
            p.notifyAll();
        }
    }

    static long nanos(HighResolutionTime t) {
        return t.getMilliseconds() * 1000000 + t.getNanoseconds();
    }

    // Returns false when the next release was already overdue.
    static boolean waitForNextPeriod0(boolean interruptible) throws InterruptedException {
        RealtimeThread t = RealtimeThread.currentRealtimeThread();
        PeriodicParameters pp = (PeriodicParameters) t.getReleaseParameters();
        long period = nanos(pp.getPeriod());
        Periodic p = periodic(t);
        synchronized (p) {
            if (p.last == -1) {
                HighResolutionTime start = pp.getStart();
                p.last = start instanceof AbsoluteTime ? nanos(start)
                    : starts.computeIfAbsent(t, k -> ClockNatives.nanos(Instant.now())) + nanos(start);
            }
            if (p.descheduled) {
                while (p.descheduled) {
                    if (interruptible)
                        HighResolutionTimeNatives.waitNanos(p, Long.MAX_VALUE);
                    else
                        try {
                            p.wait();
                        } catch (InterruptedException e) {
                        }
                }
                // Releases missed while descheduled are skipped.
                long now = ClockNatives.nanos(Instant.now());
                if (now > p.last)
                    p.last = now - (now - p.last) % period;
            }
        }
        long next = p.last + period;
        p.last = next;
        long left = next - ClockNatives.nanos(Instant.now());
        if (left < 0)
            return false;
        if (interruptible)
            HighResolutionTimeNatives.waitNanos(null, left);
        else
            while ((left = next - ClockNatives.nanos(Instant.now())) > 0)
                try {
                    Thread.sleep(left / 1000000, (int) (left % 1000000));
                } catch (InterruptedException e) {
                }
        return true;
    }
}
