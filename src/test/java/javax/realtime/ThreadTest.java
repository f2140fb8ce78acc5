/*
 * Tests realtime threads: their parameters and defaults, sleeps and timed waits on objects,
 * periodic release with deadline-miss and cost-overrun handlers, descheduling, interruption,
 * no-heap threads and the memory-area stack. Each test starts and joins threads built from a
 * lambda or an overriding run. What each thread observed goes into lists or atomic references, and
 * the test thread asserts on them only after join. Timing checks measure with the millisecond
 * helper and allow a few milliseconds of slack below the expected delay. Waits on asynchronous
 * effects poll through the bounded helper.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.rtsjx.NhrtSafeChecker;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class ThreadTest {
    /**
     * Builds an interval of m milliseconds and zero nanoseconds. Every period, deadline, cost and
     * sleep in these tests is made with it.
     */
    static RelativeTime ms(long m) {
        return new RelativeTime(m, 0);
    }

    static long now() {
        // Gives monotonic milliseconds, used only for differences. Integer division truncates both
        // readings, so a difference can read up to one ms short; that is why a 30 ms sleep is
        // checked against 29.
        return System.nanoTime() / 1000000;
    }

    /**
     * Polls every 10 ms for at most 500 tries, about 5 s. It then asserts once more, so a
     * condition that never became true fails the test instead of passing silently.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void realtimeThreadRunsItsLogicWithItsParameters() throws Exception {
        PriorityParameters prio = new PriorityParameters(30);
        PeriodicParameters period = new PeriodicParameters(ms(50));
        AtomicReference<Object> seen = new AtomicReference<>();
        RealtimeThread rt = new RealtimeThread(prio, period, null, null, null,
            () -> seen.set(RealtimeThread.currentRealtimeThread()));
        assertSame(prio, rt.getSchedulingParameters());
        assertSame(period, rt.getReleaseParameters());
        // The memory arguments are null, so the area falls back to the heap and memory parameters
        // stay null.
        assertSame(HeapMemory.instance(), rt.getMemoryArea());
        assertNull(rt.getMemoryParameters());
        assertSame(PriorityScheduler.instance(), rt.getScheduler());
        rt.start();
        rt.join();
        assertSame(rt, seen.get());

        // Uses the no-argument constructor, so the asserts show the defaults: priority 40 inside
        // run, and aperiodic release parameters before start.
        RealtimeThread defaults = new RealtimeThread() {
            public void run() {
                seen.set(getSchedulingParameters());
                setReleaseParameters(new SporadicParameters(ms(10)));
            }
        };
        assertTrue(defaults.getReleaseParameters() instanceof AperiodicParameters);
        defaults.start();
        defaults.join();
        assertEquals(40, ((PriorityParameters) seen.get()).getPriority());
        assertTrue(defaults.getReleaseParameters() instanceof SporadicParameters);
        // With these parameters, the periodic ones are accepted as feasible and aperiodic ones are
        // refused, including through the combined setter with null memory parameters.
        assertTrue(defaults.setReleaseParametersIfFeasible(new PeriodicParameters(ms(5))));
        assertFalse(defaults.setReleaseParametersIfFeasible(new AperiodicParameters()));
        assertFalse(defaults.setIfFeasible(new AperiodicParameters(), (MemoryParameters) null));
    }

    @Test
    void scopedParameterFromAnotherAreaIsRefused() throws Exception {
        VTMemory scope = new VTMemory(16 * 1024);
        AtomicReference<PriorityParameters> inScope = new AtomicReference<>();
        RealtimeThread maker = new RealtimeThread(null, null, null, scope, null,
            () -> inScope.set(new PriorityParameters(20)));
        maker.start();
        maker.join();
        assertSame(scope, MemoryArea.getMemoryArea(inScope.get()));
        // Handing that scoped object to a heap-based thread fails with IllegalAssignmentError,
        // both in the constructor and in the setter.
        assertThrows(IllegalAssignmentError.class, () -> new RealtimeThread(inScope.get()));
        RealtimeThread rt = new RealtimeThread();
        assertThrows(IllegalAssignmentError.class, () -> rt.setSchedulingParameters(inScope.get()));
    }

    @Test
    void sleepsAndTimedWaits() throws Exception {
        long t0 = now();
        RealtimeThread.sleep(ms(30));
        assertTrue(now() - t0 >= 29);
        t0 = now();
        // The absolute form targets 30 ms ahead on the realtime clock; only a looser 25 ms lower
        // bound is asserted.
        RealtimeThread.sleep(Clock.getRealtimeClock(), Clock.getRealtimeClock().getTime().add(30, 0));
        assertTrue(now() - t0 >= 25);
        // A null or negative interval is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RealtimeThread.sleep(null));
        assertThrows(IllegalArgumentException.class, () -> RealtimeThread.sleep(ms(-1)));

        Object lock = new Object();
        t0 = now();
        // As with Object.wait, the lock must be held. Nothing notifies here, so the wait returns
        // only when its limit expires.
        synchronized (lock) {
            HighResolutionTime.waitForObject(lock, ms(30));
        }
        assertTrue(now() - t0 >= 29);
        t0 = now();
        synchronized (lock) {
            HighResolutionTime.waitForObject(lock, Clock.getRealtimeClock().getTime().add(30, 0));
        }
        assertTrue(now() - t0 >= 25);

        // Covers three limits: a long relative one, null and a long absolute one. Each wait must
        // end when the notifier calls notifyAll after about 50 ms, well inside the 5 s bound,
        // rather than running to its limit.
        for (HighResolutionTime limit : new HighResolutionTime[] {ms(10000), null,
                 Clock.getRealtimeClock().getTime().add(10000, 0)}) {
            Thread notifier = new Thread(() -> {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                synchronized (lock) {
                    lock.notifyAll();
                }
            });
            t0 = now();
            synchronized (lock) {
                // The notifier starts while this thread holds the lock. Its notifyAll therefore
                // cannot run until this thread is waiting and has released the monitor, so the
                // notification is never lost.
                notifier.start();
                HighResolutionTime.waitForObject(lock, limit);
            }
            assertTrue(now() - t0 < 5000);
        }
        assertThrows(NullPointerException.class, () -> HighResolutionTime.waitForObject(null, ms(1)));
    }

    @Test
    void periodicThreadIsReleasedEachPeriod() throws Exception {
        List<Long> releases = new ArrayList<>();
        List<Boolean> answers = new ArrayList<>();
        // A scheduling argument and a release argument: default scheduling with a 50 ms period.
        RealtimeThread rt = new RealtimeThread(null, new PeriodicParameters(ms(50))) {
            public void run() {
                // The first four waits return true on time. The 120 ms sleep then spans more than
                // two periods, so the fifth wait returns false.
                for (int i = 0; i < 4; i++) {
                    answers.add(waitForNextPeriod());
                    releases.add(now());
                }
                try {
                    Thread.sleep(120);
                } catch (InterruptedException e) {
                }
                answers.add(waitForNextPeriod());
            }
        };
        long t0 = now();
        rt.start();
        rt.join();
        assertEquals(List.of(true, true, true, true, false), answers);
        for (int k = 0; k < 4; k++)
            assertTrue(releases.get(k) - t0 >= 50 * (k + 1) - 5, "release " + k);

        // From the plain JUnit thread the static call fails with ClassCastException. From a
        // realtime thread without periodic parameters it fails with IllegalThreadStateException.
        assertThrows(ClassCastException.class, RealtimeThread::waitForNextPeriod);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        RealtimeThread aperiodic = new RealtimeThread(null, null, null, null, null, () -> {
            try {
                RealtimeThread.waitForNextPeriod();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        aperiodic.start();
        aperiodic.join();
        assertTrue(failure.get() instanceof IllegalThreadStateException);
    }

    @Test
    void periodicThreadBeginsAtItsStart() throws Exception {
        // Synchronized because both threads add to it concurrently.
        List<Long> began = Collections.synchronizedList(new ArrayList<>());
        // One thread gets a 150 ms relative start and the other an absolute start 150 ms ahead.
        // Neither calls waitForNextPeriod, so the check shows that run itself is held until the
        // start time.
        RealtimeThread logic = new RealtimeThread(null, new PeriodicParameters(ms(150), ms(50)), null, null, null,
            () -> began.add(now()));
        RealtimeThread subclass = new RealtimeThread(null, new PeriodicParameters(
                Clock.getRealtimeClock().getTime().add(150, 0), ms(50))) {
            public void run() {
                began.add(now());
            }
        };
        long t0 = now();
        logic.start();
        subclass.start();
        logic.join();
        subclass.join();
        assertEquals(2, began.size());
        for (long at : began)
            assertTrue(at - t0 >= 140, "began after " + (at - t0) + " ms");
    }

    // Spins until this thread has used the given CPU time.
    static void spin(long millis) {
        java.lang.management.ThreadMXBean cpu = java.lang.management.ManagementFactory.getThreadMXBean();
        // Uses the thread's CPU time rather than wall time, so preemption does not shorten the
        // spin. The target is in nanoseconds: millis times 1,000,000.
        long end = cpu.getCurrentThreadCpuTime() + millis * 1000000;
        while (cpu.getCurrentThreadCpuTime() < end)
            ;
    }

    @Test
    void missedDeadlineReleasesItsHandlerAndDeschedules() throws Exception {
        AtomicInteger misses = new AtomicInteger();
        // A one-element array lets the handler's lambda reach the thread, which is assigned only
        // after the handler is built.
        RealtimeThread[] thread = new RealtimeThread[1];
        AsyncEventHandler miss = new AsyncEventHandler(() -> {
            misses.incrementAndGet();
            // After a miss the thread is descheduled. The handler schedules it again so that the
            // second wait can return.
            thread[0].schedulePeriodic();
        });
        List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        // The 200 ms period and 20 ms deadline go in the second and fourth slots, and the miss
        // handler in the last. Compare the cost and overrun handler placed in slots three and five
        // below.
        thread[0] = new RealtimeThread(null, new PeriodicParameters(null, ms(200), null, ms(20), null, miss),
                                       null, null, null, () -> {
            // The first release is on time with no misses. Spinning 40 ms then passes the 20 ms
            // deadline, so the next wait returns true only after the handler has counted one miss:
            // [true, 0, true, 1].
            seen.add(RealtimeThread.waitForNextPeriod());
            seen.add(misses.get());
            spin(40);
            seen.add(RealtimeThread.waitForNextPeriod());
            seen.add(misses.get());
        });
        thread[0].start();
        // The bounded join keeps a stuck thread from hanging the test; the assertion then fails
        // instead.
        thread[0].join(5000);
        assertEquals(List.of(true, 0, true, 1), seen);
    }

    @Test
    void missedDeadlineWithNoHandlerAnswersFalseAtTheNextRelease() throws Exception {
        List<Object> seen = Collections.synchronizedList(new ArrayList<>());
        // With no miss handler: the first wait returns at the 100 ms release. Spinning 60 ms
        // passes the 130 ms deadline, so the second wait returns false, but only at the 200 ms
        // release. The third wait is on time and returns true.
        RealtimeThread rt = new RealtimeThread(null, new PeriodicParameters(null, ms(100), null, ms(30), null, null),
                                               null, null, null, () -> {
            seen.add(RealtimeThread.waitForNextPeriod());
            spin(60);
            seen.add(RealtimeThread.waitForNextPeriod());
            seen.add(now());
            seen.add(RealtimeThread.waitForNextPeriod());
        });
        long t0 = now();
        rt.start();
        rt.join(5000);
        assertEquals(List.of(true, false, true), List.of(seen.get(0), seen.get(1), seen.get(3)));
        assertTrue((Long) seen.get(2) - t0 >= 195, "waited for the release at 200 ms");
    }

    @Test
    void costOverrunReleasesItsHandler() throws Exception {
        AtomicInteger overruns = new AtomicInteger();
        AsyncEventHandler overrun = new AsyncEventHandler(() -> overruns.incrementAndGet());
        // Sets a 10 ms cost and an overrun handler. Two releases pass with no work, then a 30 ms
        // spin exceeds the cost once.
        RealtimeThread rt = new RealtimeThread(null, new PeriodicParameters(null, ms(100), ms(10), null, overrun, null),
                                               null, null, null, () -> {
            RealtimeThread.waitForNextPeriod();
            RealtimeThread.waitForNextPeriod();
            spin(30);
            RealtimeThread.waitForNextPeriod();
        });
        rt.start();
        rt.join(5000);
        // The handler runs asynchronously, so the test polls for the count. The later sleep checks
        // that the count stays at exactly one.
        await(() -> overruns.get() == 1);
        Thread.sleep(50);
        assertEquals(1, overruns.get());
    }

    @Test
    void descheduledPeriodicThreadWaitsUntilScheduled() throws Exception {
        // The array is both the counter and the lock guarding its increments.
        int[] count = {0};
        RealtimeThread rt = new RealtimeThread(null, new PeriodicParameters(ms(10))) {
            public void run() {
                while (count[0] < 1000) {
                    waitForNextPeriod();
                    synchronized (count) {
                        count[0]++;
                    }
                }
            }
        };
        // Made a daemon because the loop can outlive the test; up to 1000 periods of 10 ms each.
        rt.setDaemon(true);
        rt.start();
        await(() -> count[0] > 2);
        rt.deschedulePeriodic();
        // A 50 ms settle lets an iteration that was under way finish. Over the next 100 ms the
        // count may rise by at most one, then it must climb again once the thread is scheduled.
        Thread.sleep(50);
        int held = count[0];
        Thread.sleep(100);
        assertTrue(count[0] <= held + 1);
        rt.schedulePeriodic();
        await(() -> count[0] > held + 3);
    }

    @Test
    void interruptEndsAnInterruptibleWait() throws Exception {
        AtomicReference<Throwable> ended = new AtomicReference<>();
        // The 10 s period keeps the first wait blocked. The interrupt at 50 ms must end it with
        // the shared generic AsynchronouslyInterruptedException.
        RealtimeThread rt = new RealtimeThread(null, new PeriodicParameters(ms(10000))) {
            public void run() {
                try {
                    waitForNextPeriodInterruptible();
                } catch (InterruptedException e) {
                    ended.set(e);
                }
            }
        };
        rt.start();
        Thread.sleep(50);
        rt.interrupt();
        rt.join(5000);
        assertSame(AsynchronouslyInterruptedException.getGeneric(), ended.get());
    }

    @Test
    void noHeapRealtimeThreadNeedsNonHeapMemory() throws Exception {
        AtomicReference<NoHeapRealtimeThread> made = new AtomicReference<>();
        AtomicReference<MemoryArea> ranIn = new AtomicReference<>();
        // The no-heap thread is built inside immortal memory with immortal memory as its area, and
        // its logic sees immortal memory as its current area.
        ImmortalMemory.instance().enter(() -> made.set(new NoHeapRealtimeThread(new PriorityParameters(20),
            null, null, ImmortalMemory.instance(), null, () -> ranIn.set(RealtimeThread.getCurrentMemoryArea()))));
        made.get().start();
        made.get().join();
        assertSame(ImmortalMemory.instance(), ranIn.get());

        // Built from the test's heap context, construction fails even with an immortal area.
        // Inside immortal memory a heap area is still refused, while an immortal area is accepted.
        assertThrows(IllegalArgumentException.class,
            () -> new NoHeapRealtimeThread(null, ImmortalMemory.instance()));
        assertThrows(IllegalArgumentException.class,
            () -> new NoHeapRealtimeThread(null, HeapMemory.instance()));
        ImmortalMemory.instance().enter(() -> {
            assertThrows(IllegalArgumentException.class,
                () -> new NoHeapRealtimeThread(null, null, null, HeapMemory.instance(), null, null));
            made.set(new NoHeapRealtimeThread(null, ImmortalMemory.instance()));
        });
        // These release parameters are allocated in the test's heap context, and starting the
        // no-heap thread with them fails with MemoryAccessError.
        made.get().setReleaseParameters(new PeriodicParameters(ms(10)));
        assertThrows(MemoryAccessError.class, () -> made.get().start());
    }

    @Test
    void memoryAreaStackOfARunningThread() throws Exception {
        VTMemory scope = new VTMemory(16 * 1024);
        List<Object> seen = new ArrayList<>();
        RealtimeThread rt = new RealtimeThread(null, null, null, scope, null, () -> {
            seen.add(RealtimeThread.getCurrentMemoryArea());
            seen.add(RealtimeThread.getMemoryAreaStackDepth());
            seen.add(RealtimeThread.getOuterMemoryArea(0));
            seen.add(RealtimeThread.getInitialMemoryAreaIndex());
            seen.add(scope.getReferenceCount());
        });
        rt.start();
        rt.join();
        // Inside the scope the thread sees a stack of depth 2, with the heap at index 0 and its
        // initial area at index 1. The scope is held by one reference.
        assertEquals(List.of(scope, 2, HeapMemory.instance(), 1, 1), seen);
        // The count drops to zero after the thread ends, and may do so asynchronously, hence the
        // polling.
        await(() -> scope.getReferenceCount() == 0);
        assertThrows(ClassCastException.class, RealtimeThread::getMemoryAreaStackDepth);

        // A thread made for scope B inside scope A reserves A as B's parent until released.
        VTMemory a = new VTMemory(16 * 1024), b = new VTMemory(16 * 1024);
        AtomicReference<RealtimeThread> unstarted = new AtomicReference<>();
        // The maker runs in a and only constructs a thread for b. That unstarted thread is what
        // reserves a as b's parent.
        RealtimeThread maker = new RealtimeThread(null, null, null, a, null,
            () -> unstarted.set(new RealtimeThread(null, null, null, b, null, null)));
        maker.start();
        maker.join();
        List<Throwable> outcomes = new ArrayList<>();
        Runnable enterB = () -> {
            try {
                b.enter(() -> { });
                outcomes.add(null);
            } catch (Throwable t) {
                outcomes.add(t);
            }
        };
        // Both threads run on the heap, so entering b from there is refused with
        // ScopedCycleException until cleanup releases the reservation. After that, the same entry
        // succeeds and records null.
        RealtimeThread first = new RealtimeThread(null, null, null, null, null, enterB);
        first.start();
        first.join();
        unstarted.get().cleanup();
        RealtimeThread second = new RealtimeThread(null, null, null, null, null, enterB);
        second.start();
        second.join();
        assertTrue(outcomes.get(0) instanceof ScopedCycleException);
        assertNull(outcomes.get(1));
    }

    @Test
    void startBeginsTheCleaningThreadAndNhrtSafeCheckerRefusesTheHeap() throws Exception {
        RealtimeThread rt = new RealtimeThread();
        rt.start();
        rt.join();
        Thread cleaner = Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().equals("CyclicCleaningThread")).findFirst().orElseThrow();
        assertTrue(cleaner.isDaemon() && cleaner.isAlive());
        // Called from the heap context, the check throws an error of the named class. Inside
        // immortal memory it returns normally.
        Error e = assertThrows(Error.class, NhrtSafeChecker::check);
        assertEquals("com.sun.rtsjx.NotNhrtSafeError", e.getClass().getName());
        ImmortalMemory.instance().enter(NhrtSafeChecker::check);
    }
}
