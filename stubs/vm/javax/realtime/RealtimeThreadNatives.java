/*
 * Stand-in for the real-time VM: the natives of RealtimeThread. Priorities are not enforced: the
 * stand-in reads the Java parameter objects when it needs a value. A periodic thread begins run()
 * at the start of its PeriodicParameters (a relative start counts from start()) and is released
 * at start + k x period. Reaching waitForNextPeriod after the deadline of its release releases its
 * deadline-miss handler and deschedules it; with no miss handler it waits for the next release
 * and then returns false. A release that used more CPU time than its cost releases its overrun
 * handler.
 */
package javax.realtime;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class RealtimeThreadNatives {
    static final class Periodic {
        long last = -1;
        long cpu;
        boolean descheduled;
    }

    private static final ThreadMXBean CPU = ManagementFactory.getThreadMXBean();

    private static final Map<Thread, Long> starts = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Thread, Periodic> periodics = Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<Thread, Boolean> begun = Collections.synchronizedMap(new WeakHashMap<>());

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

    static long firstRelease(RealtimeThread t, PeriodicParameters pp) {
        HighResolutionTime start = pp.getStart();
        return start instanceof AbsoluteTime ? nanos(start)
            : starts.computeIfAbsent(t, k -> ClockNatives.nanos(Instant.now())) + nanos(start);
    }

    // Called first by run() on the thread itself: a periodic thread waits for its first release.
    public static void begin(RealtimeThread t) {
        if (Thread.currentThread() != t || begun.put(t, Boolean.TRUE) != null
            || !(t.getReleaseParameters() instanceof PeriodicParameters))
            return;
        long at = firstRelease(t, (PeriodicParameters) t.getReleaseParameters()), left;
        while ((left = at - ClockNatives.nanos(Instant.now())) > 0)
            try {
                Thread.sleep(left / 1000000, (int) (left % 1000000));
            } catch (InterruptedException e) {
                return;
            }
    }

    // Seen at waitForNextPeriod, the end of the current release: false when its deadline passed with no miss handler.
    static boolean endRelease(PeriodicParameters pp, Periodic p, long period) {
        long cost = nanos(pp.getCost());
        if (cost > 0 && CPU.getCurrentThreadCpuTime() - p.cpu > cost && pp.getCostOverrunHandler() != null)
            AsyncEventHandlerNatives.release(pp.getCostOverrunHandler());
        long deadline = pp.getDeadline() == null ? period : nanos(pp.getDeadline());
        AsyncEventHandler miss = pp.getDeadlineMissHandler();
        boolean missed = ClockNatives.nanos(Instant.now()) > p.last + deadline;
        if (missed && miss != null) {
            p.descheduled = true;
            AsyncEventHandlerNatives.release(miss);
        }
        return !missed || miss != null;
    }

    // Returns false at once when the next release was already overdue, and false at the next release
    // when the deadline of the current one (the period when none is set) passed with no miss handler.
    static boolean waitForNextPeriod0(boolean interruptible) throws InterruptedException {
        RealtimeThread t = RealtimeThread.currentRealtimeThread();
        PeriodicParameters pp = (PeriodicParameters) t.getReleaseParameters();
        long period = nanos(pp.getPeriod());
        Periodic p = periodic(t);
        boolean kept;
        synchronized (p) {
            if (p.last == -1)
                p.last = firstRelease(t, pp);
            kept = endRelease(pp, p, period);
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
        if (left < 0) {
            p.cpu = CPU.getCurrentThreadCpuTime();
            return false;
        }
        if (interruptible)
            HighResolutionTimeNatives.waitNanos(null, left);
        else
            while ((left = next - ClockNatives.nanos(Instant.now())) > 0)
                try {
                    Thread.sleep(left / 1000000, (int) (left % 1000000));
                } catch (InterruptedException e) {
                }
        p.cpu = CPU.getCurrentThreadCpuTime();
        return kept;
    }
}
