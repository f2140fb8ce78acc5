/*
 * JUnit tests that fix the behaviour of the realtime scheduling and parameter classes: the
 * fixed-priority scheduler's priority ranges and feasibility set, the defaults and validation of
 * priority, importance, release, processing-group and memory parameters, the order in which
 * setIfFeasible applies its changes, and the system-wide settings kept by RealtimeSystem. Each
 * test builds its own threads, handlers and parameter objects. Shared static state is touched in
 * two places: the default scheduler, which is put back in a finally block, and the security
 * manager, which cannot be replaced once installed. The refuseFilters flag is how that one manager
 * is made to refuse a single call.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.rtsjx.FullyConcurrentGarbageCollector;
import java.lang.reflect.Field;
import java.nio.ByteOrder;
import java.util.Vector;
import org.junit.jupiter.api.Test;

class ParametersTest {
    /**
     * Consulted by the security manager installed in realtimeSystem. It is volatile so a change
     * made by the test thread is seen by any thread that calls checkSetFilter. It is true only
     * inside the try/finally around the removeFilter call.
     */
    static volatile boolean refuseFilters;

    /**
     * Builds a whole-millisecond RelativeTime with zero nanoseconds, so ms(10) is 10 ms and 0 ns.
     */
    static RelativeTime ms(long m) {
        return new RelativeTime(m, 0);
    }

    @Test
    void priorityScheduler() {
        PriorityScheduler ps = PriorityScheduler.instance();
        // Realtime priorities run from 11 to 98, and 40 is the normal priority. Queries about a
        // RealtimeThread return this range. A plain Thread gets the Java thread-priority range
        // instead, with its maximum taken from its thread group.
        assertEquals(11, PriorityScheduler.MIN_PRIORITY);
        assertEquals(98, PriorityScheduler.MAX_PRIORITY);
        assertEquals(40, ps.getNormPriority());
        RealtimeThread rt = new RealtimeThread();
        assertEquals(98, PriorityScheduler.getMaxPriority(rt));
        assertEquals(11, PriorityScheduler.getMinPriority(rt));
        assertEquals(40, PriorityScheduler.getNormPriority(rt));
        Thread plain = new Thread();
        assertEquals(plain.getThreadGroup().getMaxPriority(), PriorityScheduler.getMaxPriority(plain));
        assertEquals(Thread.MIN_PRIORITY, PriorityScheduler.getMinPriority(plain));
        assertEquals(Thread.NORM_PRIORITY, PriorityScheduler.getNormPriority(plain));
        // A null thread is answered with the realtime range.
        assertEquals(98, PriorityScheduler.getMaxPriority(null));
        assertEquals(40, PriorityScheduler.getNormPriority(null));
        assertTrue(ps.isFeasible());
        assertEquals("Fixed Priority", ps.getPolicyName());
        assertThrows(UnsupportedOperationException.class, () -> ps.fireSchedulable(rt));

        // setIfFeasible returns false for aperiodic release parameters. It accepts periodic ones
        // and installs that same object on the thread.
        assertFalse(ps.setIfFeasible(rt, new AperiodicParameters(), null));
        PeriodicParameters pp = new PeriodicParameters(ms(10));
        assertTrue(ps.setIfFeasible(rt, pp, null));
        assertSame(pp, rt.getReleaseParameters());
        // Passing a null schedulable is an argument error, not a false result.
        assertThrows(IllegalArgumentException.class, () -> ps.setIfFeasible(null, pp, null));

        // The first removal returns true. The second returns false because the thread is no longer
        // in the feasibility set.
        assertTrue(ps.addToFeasibility(rt));
        assertTrue(ps.removeFromFeasibility(rt));
        assertFalse(ps.removeFromFeasibility(rt));
        RealtimeThread aperiodic = new RealtimeThread();
        // A freshly built thread is not admitted, whether it goes through the scheduler or through
        // addIfFeasible.
        assertFalse(ps.addToFeasibility(aperiodic));
        assertFalse(aperiodic.addIfFeasible());
    }

    @Test
    void defaultSchedulerCanBeReplaced() {
        // The default scheduler is process-wide. It is restored in finally so that later threads
        // are not bound to the anonymous subclass.
        assertSame(PriorityScheduler.instance(), Scheduler.getDefaultScheduler());
        PriorityScheduler other = new PriorityScheduler() { };
        Scheduler.setDefaultScheduler(other);
        try {
            assertSame(other, new RealtimeThread().getScheduler());
        } finally {
            Scheduler.setDefaultScheduler(PriorityScheduler.instance());
        }
        RealtimeThread rt = new RealtimeThread();
        // A handler that reports a different scheduler is refused by the singleton's
        // addToFeasibility.
        assertThrows(IllegalArgumentException.class, () -> PriorityScheduler.instance().addToFeasibility(
            new AsyncEventHandler() {
                public Scheduler getScheduler() { return other; }
            }));
        // rt was built after the restore, so it carries the singleton.
        assertSame(PriorityScheduler.instance(), rt.getScheduler());
    }

    @Test
    void priorityParameters() {
        PriorityParameters p = new PriorityParameters(5);
        assertEquals(5, p.getPriority());
        // Setting 200 on unattached parameters is accepted. The range check fires only when the
        // parameters are given to a thread.
        p.setPriority(200);
        RealtimeThread rt = new RealtimeThread();
        assertThrows(IllegalArgumentException.class, () -> rt.setSchedulingParameters(p));
        PriorityParameters q = new PriorityParameters(50);
        rt.setSchedulingParameters(q);
        // Once q is attached to rt, setPriority checks against the thread's range: 5 is below 11
        // and is refused, while 60 is accepted.
        assertThrows(IllegalArgumentException.class, () -> q.setPriority(5));
        q.setPriority(60);
        // clone copies the priority into a distinct object.
        PriorityParameters c = (PriorityParameters) q.clone();
        assertEquals(60, c.getPriority());
        assertNotSame(q, c);
        // A bare SchedulingParameters subclass is refused by setSchedulingParameters, even though
        // its copy method returns itself.
        assertThrows(IllegalArgumentException.class, () -> rt.setSchedulingParameters(new SchedulingParameters() {
            SchedulingParameters copy() { return this; }
        }));

        // Importance parameters receive a nonzero info id, keep the priority, and keep the
        // importance through clone. A thread accepts them and stores them by reference.
        ImportanceParameters i = new ImportanceParameters(30, 7);
        assertNotEquals(0, i.getInfoId());
        assertEquals(30, i.getPriority());
        ImportanceParameters ic = (ImportanceParameters) i.clone();
        assertEquals(7, ic.getImportance());
        rt.setSchedulingParameters(i);
        assertSame(i, rt.getSchedulingParameters());
    }

    @Test
    void releaseParameterDefaultsAndValidation() {
        PeriodicParameters pp = new PeriodicParameters(ms(10));
        // The deadline defaults to the period's value (10 ms) but is a separate object, so
        // changing one time does not change the other. Start and cost default to zero.
        assertEquals(new RelativeTime(0, 0), pp.getStart());
        assertEquals(ms(10), pp.getDeadline());
        assertNotSame(pp.getPeriod(), pp.getDeadline());
        assertEquals(new RelativeTime(0, 0), pp.getCost());
        // Zero and null periods are refused, and so are negative cost and deadline.
        // RelativeTime(0, -5) is negative through its nanosecond part alone.
        assertThrows(IllegalArgumentException.class, () -> new PeriodicParameters(ms(0)));
        assertThrows(IllegalArgumentException.class, () -> new PeriodicParameters(null));
        assertThrows(IllegalArgumentException.class, () -> pp.setCost(ms(-1)));
        assertThrows(IllegalArgumentException.class, () -> pp.setDeadline(new RelativeTime(0, -5)));
        // clone deep-copies the time fields: the period is equal in value but is not the same
        // object.
        PeriodicParameters copy = (PeriodicParameters) pp.clone();
        assertNotSame(pp.getPeriod(), copy.getPeriod());
        assertEquals(pp.getPeriod(), copy.getPeriod());

        AperiodicParameters ap = new AperiodicParameters();
        // An aperiodic deadline defaults to the largest RelativeTime, Long.MAX_VALUE ms plus
        // 999999 ns.
        assertEquals(new RelativeTime(Long.MAX_VALUE, 999999), ap.getDeadline());
        assertTrue(ap.isTrueAperiodicParameters());

        // A sporadic deadline defaults to the minimum interarrival time, here 20 ms.
        SporadicParameters sp = new SporadicParameters(ms(20));
        assertEquals(ms(20), sp.getDeadline());
        assertFalse(sp.isTrueAperiodicParameters());
        // The behaviour starts at mitViolationSave. An unknown string is refused and leaves the
        // previous value (mitViolationExcept) in place.
        assertEquals(SporadicParameters.mitViolationSave, sp.getMitViolationBehavior());
        sp.setMitViolationBehavior(SporadicParameters.mitViolationExcept);
        assertThrows(IllegalArgumentException.class, () -> sp.setMitViolationBehavior("sometimes"));
        assertEquals(SporadicParameters.mitViolationExcept, sp.getMitViolationBehavior());
        assertThrows(IllegalArgumentException.class, () -> sp.setMinimumInterarrival(ms(0)));
        assertThrows(IllegalArgumentException.class, () -> new SporadicParameters(null));

        // Processing-group parameters need a cost, so a null cost is refused. The deadline
        // defaults to the 10 ms period and may not exceed it, so 11 ms is refused.
        ProcessingGroupParameters pg = new ProcessingGroupParameters(null, ms(10), ms(2), null, null, null);
        assertEquals(ms(10), pg.getDeadline());
        assertThrows(IllegalArgumentException.class, () -> new ProcessingGroupParameters(null, ms(10), null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> pg.setDeadline(ms(11)));
        assertThrows(IllegalArgumentException.class, () -> pg.setStart(ms(-1)));
        // clone deep-copies the cost as well.
        ProcessingGroupParameters pgc = (ProcessingGroupParameters) pg.clone();
        assertNotSame(pg.getCost(), pgc.getCost());

        assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(-2, 0));
    }

    @Test
    void setIfFeasibleOrdersItsChanges() {
        // Period 10 ms and deadline 8 ms. Binding the parameters to a thread gives setIfFeasible a
        // schedulable to check.
        PeriodicParameters pp = new PeriodicParameters(null, ms(10), null, ms(8), null, null);
        RealtimeThread rt = new RealtimeThread(null, pp);
        // Growing: the period first, then the deadline; shrinking: the deadline first.
        assertTrue(pp.setIfFeasible(ms(20), ms(1), ms(15)));
        assertEquals(ms(20), pp.getPeriod());
        assertEquals(ms(15), pp.getDeadline());
        // A null cost resets the cost to zero, replacing the 1 ms set above.
        assertTrue(pp.setIfFeasible(ms(5), null, ms(4)));
        assertEquals(ms(4), pp.getDeadline());
        assertEquals(new RelativeTime(0, 0), pp.getCost());
        // A 6 ms deadline is longer than the 5 ms period and is refused. A 3 ms period would fall
        // below the 4 ms deadline and is also refused. The period stays at 5 ms.
        assertThrows(IllegalArgumentException.class, () -> pp.setIfFeasible(ms(5), null, ms(6)));
        assertThrows(IllegalArgumentException.class, () -> pp.setPeriod(ms(3)));
        assertEquals(ms(5), pp.getPeriod());
        // With a null deadline, the deadline falls back to the 5 ms period.
        assertTrue(pp.setIfFeasible(ms(2), null));
        assertEquals(ms(5), pp.getDeadline());

        ProcessingGroupParameters pg = new ProcessingGroupParameters(null, ms(10), ms(1), null, null, null);
        // The deadline grows to 15 ms once the period is 20 ms.
        assertTrue(pg.setIfFeasible(ms(20), ms(2), ms(15)));
        assertEquals(ms(15), pg.getDeadline());
        // A null cost is refused here. The refused call leaves the 2 ms cost untouched.
        assertThrows(IllegalArgumentException.class, () -> pg.setIfFeasible(ms(20), null, null));
        assertEquals(ms(2), pg.getCost());

        // The refused update leaves the 1 ms cost in place.
        AperiodicParameters ap = new AperiodicParameters(ms(1), null, null, null);
        assertThrows(IllegalArgumentException.class, () -> ap.setIfFeasible(ms(2), null));
        assertEquals(ms(1), ap.getCost());
    }

    @Test
    void deadlineMissHandlerHistoryKeepsRecentHandlers() throws Exception {
        PeriodicParameters pp = new PeriodicParameters(ms(10));
        AsyncEventHandler first = new AsyncEventHandler(), second = new AsyncEventHandler();
        pp.setDeadlineMissHandler(first);
        pp.setDeadlineMissHandler(second);
        pp.setDeadlineMissHandler(first);
        assertSame(first, pp.getDeadlineMissHandler());
        // The history is private and is read by reflection. Three calls leave three entries, and
        // index 2 holds the second handler.
        Field f = ReleaseParameters.class.getDeclaredField("_oldDeadlineMissHandler");
        f.setAccessible(true);
        Vector history = (Vector) f.get(pp);
        assertEquals(3, history.size());
        assertSame(second, ((ReleaseParameters.oldHandler) history.get(2))._handler);
    }

    @Test
    void schedulablesAcceptInitializedParametersOnly() {
        RealtimeThread rt = new RealtimeThread();
        AsyncEventHandler h = new AsyncEventHandler();
        PriorityParameters prio = new PriorityParameters(20);
        ReleaseParameters[] releases = {
            new PeriodicParameters(ms(10)), new AperiodicParameters(), new SporadicParameters(ms(10))};
        MemoryParameters mem = new MemoryParameters(4096, MemoryParameters.NO_MAX);
        ProcessingGroupParameters pg = new ProcessingGroupParameters(null, ms(10), ms(1), null, null, null);
        // Each release kind gets a nonzero info id and is accepted by both a thread and a handler,
        // which store it by reference.
        for (ReleaseParameters r : releases) {
            assertNotEquals(0, r.getInfoId());
            rt.setReleaseParameters(r);
            h.setReleaseParameters(r);
            assertSame(r, rt.getReleaseParameters());
            assertSame(r, h.getReleaseParameters());
        }
        rt.setSchedulingParameters(prio);
        rt.setMemoryParameters(mem);
        rt.setProcessingGroupParameters(pg);
        h.setMemoryParameters(mem);
        h.setProcessingGroupParameters(pg);
        assertSame(mem, rt.getMemoryParameters());
        assertSame(pg, h.getProcessingGroupParameters());
        assertNotEquals(0, mem.getInfoId());

        // A bare anonymous ReleaseParameters fails both setters and has a null deadline.
        ReleaseParameters uninitialized = new ReleaseParameters() { };
        assertThrows(IllegalArgumentException.class, () -> rt.setReleaseParameters(uninitialized));
        assertThrows(IllegalArgumentException.class, () -> h.setReleaseParameters(uninitialized));
        assertNull(uninitialized.getDeadline());
    }

    @Test
    void realtimeSystem() {
        // BYTE_ORDER follows the platform's native byte order.
        assertEquals(ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? RealtimeSystem.BIG_ENDIAN
                     : RealtimeSystem.LITTLE_ENDIAN, RealtimeSystem.BYTE_ORDER);
        assertSame(FullyConcurrentGarbageCollector.getInstance(), RealtimeSystem.currentGC());
        // Lock use is reported as -1 used and Integer.MAX_VALUE allowed.
        assertEquals(-1, RealtimeSystem.getConcurrentLocksUsed());
        assertEquals(Integer.MAX_VALUE, RealtimeSystem.getMaximumConcurrentLocks());
        assertSame(PriorityInheritance.instance(), RealtimeSystem.getInitialMonitorControl());
        // Priority ceiling emulation is not provided.
        assertThrows(UnsupportedOperationException.class, () -> PriorityCeilingEmulation.instance(20));
        RealtimeSecurity security = new RealtimeSecurity() {
            public void checkSetFilter() {
                if (refuseFilters)
                    throw new SecurityException();
            }
        };
        // The manager is global, and a second one cannot be installed, as the last assertion
        // shows. Toggling the flag is therefore the only way to make it refuse.
        RealtimeSystem.setSecurityManager(security);
        assertSame(security, RealtimeSystem.getSecurityManager());
        refuseFilters = true;
        try {
            // removeFilter asks the manager's checkSetFilter, so the SecurityException from the
            // override comes out of the call.
            assertThrows(SecurityException.class, () -> PhysicalMemoryManager.removeFilter(PhysicalMemoryManager.DMA));
        } finally {
            refuseFilters = false;
        }
        assertThrows(SecurityException.class, () -> RealtimeSystem.setSecurityManager(new RealtimeSecurity()));
    }
}
