/*
 * Exercises the asynchronous event support: AsyncEvent releasing AsyncEventHandler objects,
 * sporadic minimum-interarrival rules, pending-fire counting, one-shot and periodic timers,
 * asynchronous interruption through doInterruptible and Timed, and POSIX signal delivery. Handlers
 * run on other threads, so each test fires and then polls with await until a counter reaches its
 * expected value. Where a test must show that nothing more happened, it sleeps briefly instead.
 * Interruptible logic runs on a RealtimeThread started by inRealtime, which rethrows any failure
 * on the JUnit thread. Recorder logs each phase, so a log of run then done means normal completion
 * and run then interruptAction means the logic was cut short.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

class EventTest {
    /**
     * Builds a time of m milliseconds and zero nanoseconds; ms(100) is 100 ms.
     */
    static RelativeTime ms(long m) {
        return new RelativeTime(m, 0);
    }

    /**
     * Polls every 10 ms for up to 500 tries, about five seconds, and returns at once if the
     * condition already holds; the final assert fails the test when the condition never became
     * true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Milliseconds from the monotonic nanosecond clock, so only the difference between two calls
     * means anything.
     */
    static long now() {
        return System.nanoTime() / 1000000;
    }

    /**
     * Three fires give each handler three releases; hb is added twice, so b reaching 3 rather than
     * 6 shows a duplicate add is ignored. The first release of ha records its thread and current
     * memory area, which must be a RealtimeThread running in heap memory.
     */
    @Test
    void fireReleasesEveryHandlerOncePerFire() throws Exception {
        AtomicInteger a = new AtomicInteger(), b = new AtomicInteger();
        List<Object> where = Collections.synchronizedList(new ArrayList<>());
        AsyncEventHandler ha = new AsyncEventHandler(() -> {
            a.incrementAndGet();
            where.add(Thread.currentThread());
            where.add(RealtimeThread.getCurrentMemoryArea());
        });
        AsyncEventHandler hb = new AsyncEventHandler() {
            public void handleAsyncEvent() {
                b.incrementAndGet();
            }
        };
        AsyncEvent event = new AsyncEvent();
        event.addHandler(ha);
        event.addHandler(hb);
        event.addHandler(hb);
        event.fire();
        event.fire();
        event.fire();
        await(() -> a.get() == 3 && b.get() == 3);
        assertTrue(where.get(0) instanceof RealtimeThread);
        assertSame(HeapMemory.instance(), where.get(1));

        // With ha removed only hb is released, so b moves to 4 while a stays at 3.
        event.removeHandler(ha);
        event.fire();
        await(() -> b.get() == 4);
        // setHandler replaces the whole handler set with ha alone, so this fire reaches ha but not
        // hb; b still being 4 is checked below.
        event.setHandler(ha);
        event.fire();
        await(() -> a.get() == 4);
        // A null handler leaves the event with no handlers; the 50 ms sleep gives any stray
        // release time to show up before the counts are checked.
        event.setHandler(null);
        event.fire();
        Thread.sleep(50);
        assertEquals(4, a.get());
        assertEquals(4, b.get());
        // The handler's server thread is expected to be a running daemon already, so changing its
        // daemon flag throws.
        assertThrows(IllegalThreadStateException.class, () -> ha.setDaemon(false));
        assertTrue(ha.isDaemon());
        assertThrows(IllegalArgumentException.class, () -> event.addHandler(null));
    }

    /**
     * Each of the four minimum-interarrival violation behaviours gets its own handler with a 100
     * ms minimum and three back-to-back fires.
     */
    @Test
    void sporadicHandlerKeepsItsMinimumInterarrival() throws Exception {
        String[] behaviours = {SporadicParameters.mitViolationIgnore, SporadicParameters.mitViolationSave,
                               SporadicParameters.mitViolationReplace, SporadicParameters.mitViolationExcept};
        AtomicInteger[] runs = new AtomicInteger[4];
        int refused = 0;
        for (int k = 0; k < 4; k++) {
            AtomicInteger count = runs[k] = new AtomicInteger();
            AsyncEventHandler h = new AsyncEventHandler(() -> count.incrementAndGet());
            SporadicParameters sp = new SporadicParameters(ms(100));
            sp.setMitViolationBehavior(behaviours[k]);
            h.setReleaseParameters(sp);
            AsyncEvent event = new AsyncEvent();
            event.addHandler(h);
            for (int i = 0; i < 3; i++)
                try {
                    event.fire();
                } catch (MITViolationException e) {
                    // Only the except behaviour may throw. Weighting any other behaviour's throw
                    // by 100 makes it break the expected total of 2, which is the second and third
                    // fire under except.
                    refused += k == 3 ? 1 : 100;
                }
        }
        assertEquals(2, refused);
        // Within 50 ms every handler has run exactly once: the first fire is released at once and
        // the other two are held, dropped or refused.
        Thread.sleep(50);
        for (AtomicInteger count : runs)
            assertEquals(1, count.get());
        // About 400 ms after the fires, ignore still has 1 run and save has released both held
        // fires at 100 ms spacing, for 3. Replace collapsed the two held fires into one, for 2,
        // and except refused both, for 1.
        Thread.sleep(350);
        assertEquals(List.of(1, 3, 2, 1), List.of(runs[0].get(), runs[1].get(), runs[2].get(), runs[3].get()));
    }

    @Test
    void handlersRunInTheirAreaAndSurviveFailures() throws Exception {
        VTMemory scope = new VTMemory(16 * 1024);
        AtomicReference<Object> area = new AtomicReference<>();
        AtomicInteger runs = new AtomicInteger();
        // The fourth constructor argument makes each release run in scope. The first release
        // throws, and the second fire still being handled shows that an exception from the logic
        // does not stop the handler.
        AsyncEventHandler scoped = new AsyncEventHandler(null, null, null, scope, null, false, () -> {
            area.set(RealtimeThread.getCurrentMemoryArea());
            if (runs.incrementAndGet() == 1)
                throw new IllegalStateException("first release fails");
        });
        AsyncEvent event = new AsyncEvent();
        event.addHandler(scoped);
        event.fire();
        await(() -> runs.get() == 1);
        event.fire();
        await(() -> runs.get() == 2);
        assertSame(scope, area.get());

        AtomicReference<Thread> server = new AtomicReference<>();
        // A bound handler keeps one server thread, so both releases must report the same Thread.
        BoundAsyncEventHandler bound = new BoundAsyncEventHandler(null, null, null, null, null, false,
            () -> server.set(Thread.currentThread()));
        event.setHandler(bound);
        event.fire();
        await(() -> server.get() != null);
        // Clearing the slot makes the next await wait for a fresh report instead of seeing the
        // first one.
        Thread first = server.getAndSet(null);
        event.fire();
        await(() -> server.get() != null);
        assertSame(first, server.get());
    }

    /**
     * A bound handler is made first, then 40 ordinary handlers that each block on hold. The i-th
     * must start while all earlier ones are still blocked, so the test fails if ordinary releases
     * end up waiting behind one another.
     */
    @Test
    void boundHandlerLeavesThePoolToOthers() throws Exception {
        new BoundAsyncEventHandler(null, null, null, null, null, false, () -> { });
        CountDownLatch hold = new CountDownLatch(1);
        AtomicInteger running = new AtomicInteger();
        try {
            for (int i = 1; i <= 40; i++) {
                AsyncEvent event = new AsyncEvent();
                event.addHandler(new AsyncEventHandler(() -> {
                    running.incrementAndGet();
                    try {
                        hold.await();
                    } catch (InterruptedException e) {
                    }
                }));
                event.fire();
                // Copied into an effectively final local for the lambda.
                int started = i;
                await(() -> running.get() == started);
            }
        } finally {
            // Releases every blocked handler even when an await fails, so no handler stays parked
            // after the test.
            hold.countDown();
        }
    }

    @Test
    void noHeapHandlerNeedsNonHeapParts() throws Exception {
        AtomicReference<AsyncEventHandler> made = new AtomicReference<>();
        AtomicInteger runs = new AtomicInteger();
        // Built inside immortal memory, a no-heap handler gets a NoHeapRealtimeServerThread and is
        // released like any other handler.
        ImmortalMemory.instance().enter(() -> made.set(new AsyncEventHandler(true, () -> runs.incrementAndGet())));
        assertTrue(made.get().thread instanceof NoHeapRealtimeServerThread);
        AsyncEvent event = new AsyncEvent();
        event.addHandler(made.get());
        event.fire();
        await(() -> runs.get() == 1);
        // The same constructor called from heap memory is refused. So is a no-heap handler built
        // in immortal memory but given PriorityParameters allocated in the heap.
        assertThrows(IllegalArgumentException.class, () -> new AsyncEventHandler(true, () -> { }));
        PriorityParameters inHeap = new PriorityParameters(20);
        ImmortalMemory.instance().enter(() -> assertThrows(IllegalArgumentException.class,
            () -> new AsyncEventHandler(inHeap, null, null, null, null, true)));
    }

    /**
     * Records the pending fire count seen at each release; the test calls run directly, so
     * releases happen on the test thread.
     */
    static class Counting extends AsyncEventHandler {
        final List<Integer> counts = new ArrayList<>();

        public void handleAsyncEvent() {
            counts.add(getPendingFireCount());
        }
    }

    @Test
    void pendingFireCountsAndTheRunLoop() {
        Counting h = new Counting();
        assertEquals(0, h.getAndIncrementPendingFireCount());
        assertEquals(1, h.getAndIncrementPendingFireCount());
        assertEquals(2, h.getAndDecrementPendingFireCount());
        assertEquals(1, h.getAndClearPendingFireCount());
        assertEquals(0, h.getAndDecrementPendingFireCount());
        assertEquals(0, h.getPendingFireCount());
        h.getAndIncrementPendingFireCount();
        h.getAndIncrementPendingFireCount();
        h.getAndIncrementPendingFireCount();
        // With three fires pending, run releases handleAsyncEvent once per fire and lowers the
        // count before each call. The releases therefore see 2, 1, 0, and run returns once the
        // count is zero.
        h.run();
        assertEquals(List.of(2, 1, 0), h.counts);
    }

    @Test
    void handlerFeasibilityAndParametersGoToItsServerThread() {
        AsyncEventHandler h = new AsyncEventHandler();
        assertTrue(h.getReleaseParameters() instanceof AperiodicParameters);
        assertFalse(h.addIfFeasible());
        assertFalse(h.addToFeasibility());
        assertTrue(h.removeFromFeasibility());
        assertFalse(h.removeFromFeasibility());
        PeriodicParameters pp = new PeriodicParameters(ms(10));
        // setIfFeasible passes the periodic parameters through to the handler's server thread,
        // after which addIfFeasible succeeds. Switching back to aperiodic through
        // setReleaseParametersIfFeasible is refused.
        assertTrue(h.setIfFeasible(pp, (MemoryParameters) null));
        assertSame(pp, h.thread.getReleaseParameters());
        assertTrue(h.addIfFeasible());
        assertFalse(h.setReleaseParametersIfFeasible(new AperiodicParameters()));
        PriorityParameters prio = new PriorityParameters(30);
        assertTrue(h.setSchedulingParametersIfFeasible(prio));
        assertSame(prio, h.getSchedulingParameters());
        assertSame(PriorityScheduler.instance(), h.getScheduler());
        assertSame(HeapMemory.instance(), h.getMemoryArea());
        // Each handler is expected to carry a nonzero info id.
        assertNotEquals(0, h.getInfoId());
    }

    @Test
    void oneShotTimerFiresAtItsTime() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        AsyncEventHandler h = new AsyncEventHandler(() -> runs.incrementAndGet());
        // A 60 ms relative one-shot timer is idle until start. Its fire time is fixed at start, so
        // right afterwards it still lies more than 30 ms ahead.
        OneShotTimer relative = new OneShotTimer(ms(60), h);
        assertFalse(relative.isRunning());
        long t0 = now();
        relative.start();
        assertTrue(relative.isRunning());
        AbsoluteTime due = relative.getFireTime();
        assertTrue(due.subtract(Clock.getRealtimeClock().getTime()).getMilliseconds() > 30);
        await(() -> runs.get() == 1);
        // 55 rather than 60 leaves 5 ms of slack between this clock and the timer's clock.
        assertTrue(now() - t0 >= 55);
        // A one-shot timer that has fired is no longer running, so stop returns false; its release
        // parameters are aperiodic.
        assertFalse(relative.isRunning());
        assertFalse(relative.stop());
        assertTrue(relative.createReleaseParameters() instanceof AperiodicParameters);

        // An absolute fire time 40 ms from now produces the second release.
        OneShotTimer absolute = new OneShotTimer(Clock.getRealtimeClock().getTime().add(40, 0), h);
        absolute.start();
        await(() -> runs.get() == 2);

        OneShotTimer stopped = new OneShotTimer(ms(60), h);
        stopped.start();
        // Stopping a running timer returns true. It is then rescheduled to 10 ms and disabled, so
        // starting it while disabled yields no release within 100 ms. After enable and a fresh
        // start it fires 10 ms later, making 3 runs.
        assertTrue(stopped.stop());
        stopped.reschedule(ms(10));
        stopped.disable();
        stopped.start();
        Thread.sleep(100);
        assertEquals(2, runs.get());
        stopped.enable();
        stopped.start();
        await(() -> runs.get() == 3);
        // A timer cannot be fired directly. After destroy, start, isRunning, getFireTime and a
        // second destroy all throw IllegalStateException.
        assertThrows(UnsupportedOperationException.class, stopped::fire);
        stopped.destroy();
        assertThrows(IllegalStateException.class, stopped::start);
        assertThrows(IllegalStateException.class, stopped::isRunning);
        assertThrows(IllegalStateException.class, stopped::destroy);
        assertThrows(IllegalStateException.class, () -> stopped.getFireTime());
        // A negative relative time is refused at construction.
        assertThrows(IllegalArgumentException.class, () -> new OneShotTimer(ms(-5), h));
    }

    @Test
    void periodicTimerFiresEveryInterval() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        // First release 10 ms after start, then every 25 ms; the release parameters it builds are
        // periodic with that 25 ms period.
        PeriodicTimer timer = new PeriodicTimer(ms(10), ms(25), new AsyncEventHandler(() -> runs.incrementAndGet()));
        assertEquals(ms(25), timer.getInterval());
        PeriodicParameters pp = (PeriodicParameters) timer.createReleaseParameters();
        assertEquals(ms(25), pp.getPeriod());
        long t0 = now();
        timer.start();
        await(() -> runs.get() >= 4);
        // Four releases need the 10 ms start plus three intervals, 85 ms; less 5 ms of slack, at
        // least 80 ms must pass.
        assertTrue(now() - t0 >= 10 + 3 * 25 - 5);
        assertTrue(timer.createReleaseParameters() instanceof PeriodicParameters);
        // Disabling suppresses releases but keeps the timer running. After a 60 ms settle, one
        // release already in progress may still land, so at most one more run is allowed over the
        // next 100 ms.
        timer.disable();
        Thread.sleep(60);
        int held = runs.get();
        Thread.sleep(100);
        assertTrue(runs.get() <= held + 1);
        assertTrue(timer.isRunning());
        timer.enable();
        // Enable resumes releases, so two more runs must follow.
        await(() -> runs.get() >= held + 2);
        assertTrue(timer.stop());
        // With no interval the timer's release parameters become aperiodic.
        timer.setInterval(null);
        assertTrue(timer.createReleaseParameters() instanceof AperiodicParameters);
        timer.destroy();

        // A 1000 ns interval and a negative interval are refused, and neither failed construction
        // may change the size of Timer._heap_timers.
        int before = Timer._heap_timers.size();
        assertThrows(IllegalArgumentException.class, () -> new PeriodicTimer(null, new RelativeTime(0, 1000), null));
        assertThrows(IllegalArgumentException.class, () -> new PeriodicTimer(null, ms(-1), null));
        assertEquals(before, Timer._heap_timers.size());
    }

    /**
     * Logic run under an asynchronously interrupted exception; it may end with
     * InterruptedException, which Recorder logs.
     */
    interface Body {
        void run(AsynchronouslyInterruptedException e) throws InterruptedException;
    }

    /**
     * Logs run on entry, then done after normal completion or interrupted after an
     * InterruptedException; interruptAction is logged when the logic is cut short.
     */
    static class Recorder implements Interruptible {
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        final Body body;

        Recorder(Body body) {
            this.body = body;
        }

        public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
            log.add("run");
            try {
                body.run(e);
            } catch (AsynchronouslyInterruptedException x) {
                throw x;
            } catch (InterruptedException x) {
                log.add("interrupted");
            }
            log.add("done");
        }

        public void interruptAction(AsynchronouslyInterruptedException e) {
            log.add("interruptAction");
        }
    }

    /**
     * Runs the logic on a new RealtimeThread with default parameters and waits up to 10 s. Errors
     * such as failed assertions are rethrown unchanged; any other failure is wrapped in an
     * AssertionError.
     */
    static void inRealtime(Body logic) throws Exception {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        RealtimeThread t = new RealtimeThread(null, null, null, null, null, () -> {
            try {
                logic.run(null);
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        t.start();
        t.join(10000);
        if (failure.get() instanceof Error)
            throw (Error) failure.get();
        if (failure.get() != null)
            throw new AssertionError(failure.get());
    }

    // Fires aie once its logic has started.
    static void fireWhenStarted(AsynchronouslyInterruptedException aie, CountDownLatch started, long delay) {
        // Waits for started and then the delay, so the logic is already inside its sleep or
        // polling loop when the fire arrives; an interrupt only skips ahead to the fire.
        new Thread(() -> {
            try {
                started.await();
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            aie.fire();
        }).start();
    }

    @Test
    void fireEndsLogicThatWaitsOrAsks() throws Exception {
        AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
        List<Body> bodies = List.of(
            e -> RealtimeThread.sleep(ms(5000)),
            e -> {
                while (!e.happened(true))
                    Thread.onSpinWait();
            });
        for (Body body : bodies) {
            CountDownLatch started = new CountDownLatch(1);
            Recorder r = new Recorder(e -> {
                started.countDown();
                body.run(e);
            });
            fireWhenStarted(aie, started, 20);
            long t0 = now();
            // The same aie serves both bodies, so the first run must leave it able to fire again.
            inRealtime(x -> assertTrue(aie.doInterruptible(r)));
            assertEquals(List.of("run", "interruptAction"), r.log);
            assertTrue(now() - t0 < 4000);
        }
    }

    @Test
    void fireWhileDisabledIsDeliveredAtEnable() throws Exception {
        AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
        CountDownLatch started = new CountDownLatch(1);
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        Recorder r = new Recorder(e -> {
            assertTrue(e.disable());
            assertFalse(e.isEnabled());
            started.countDown();
            RealtimeThread.sleep(ms(150));
            steps.add("slept");
            assertTrue(e.enable());
            RealtimeThread.sleep(ms(5000));
        });
        fireWhenStarted(aie, started, 20);
        inRealtime(x -> assertTrue(aie.doInterruptible(r)));
        assertEquals(List.of("run", "interruptAction"), r.log);
        assertEquals(List.of("slept"), steps);
    }

    @Test
    void interruptionRules() throws Exception {
        AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
        Recorder r = new Recorder(e -> {
            assertTrue(e.isEnabled());
            assertFalse(e.doInterruptible(new Recorder(x -> { })));
            assertTrue(e.fire());
            assertTrue(e.clear());
            assertFalse(e.clear());
            RealtimeThread.sleep(ms(20));
        });
        inRealtime(x -> assertTrue(aie.doInterruptible(r)));
        assertEquals(List.of("run", "done"), r.log);
        // Once doInterruptible has returned, aie is no longer enabled, and both enable and fire
        // return false.
        assertFalse(aie.isEnabled());
        assertFalse(aie.enable());
        assertFalse(aie.fire());
        // Disabling and re-enabling with no fire pending changes nothing, so the logic completes
        // normally.
        Recorder toggles = new Recorder(e -> {
            assertTrue(e.disable());
            assertTrue(e.enable());
            RealtimeThread.sleep(ms(20));
        });
        inRealtime(x -> assertTrue(aie.doInterruptible(toggles)));
        assertEquals(List.of("run", "done"), toggles.log);
        // From the plain JUnit thread, doInterruptible and clear are expected to throw
        // IllegalThreadStateException; a null Interruptible is refused.
        assertThrows(IllegalThreadStateException.class, () -> aie.doInterruptible(r));
        assertThrows(IllegalThreadStateException.class, aie::clear);
        assertThrows(IllegalArgumentException.class, () -> aie.doInterruptible(null));
        assertNotNull(AsynchronouslyInterruptedException.getGeneric());

        CountDownLatch started = new CountDownLatch(1);
        Recorder generic = new Recorder(e -> {
            started.countDown();
            RealtimeThread.sleep(ms(5000));
        });
        // The generic exception is delivered by interrupting the realtime thread, which ends its 5
        // s sleep through interruptAction.
        RealtimeThread rt = new RealtimeThread(null, null, null, null, null,
            () -> AsynchronouslyInterruptedException.getGeneric().doInterruptible(generic));
        rt.start();
        started.await();
        Thread.sleep(20);
        rt.interrupt();
        rt.join(4000);
        assertEquals(List.of("run", "interruptAction"), generic.log);

        // fire() tells whether the target was inside its doInterruptible, whatever the target does next.
        for (int i = 0; i < 40; i++) {
            CountDownLatch inside = new CountDownLatch(1);
            RealtimeThread target = new RealtimeThread(null, null, null, null, null,
                () -> aie.doInterruptible(new Recorder(e -> {
                    inside.countDown();
                    RealtimeThread.sleep(ms(5000));
                })));
            target.start();
            inside.await();
            // Fire comes right after the target signals it is inside, while the target is still in
            // or just entering its sleep; every try must see true, and the message names the try
            // that failed.
            assertTrue(aie.fire(), "try " + i);
            target.join(4000);
        }
    }

    @Test
    void timedInterruptsLogicThatOutlastsIt() throws Exception {
        // A 50 ms Timed cuts short a 5 s sleep, while a 1 s Timed lets a 10 ms sleep finish with
        // done.
        Timed timed = new Timed(ms(50));
        Recorder slow = new Recorder(e -> RealtimeThread.sleep(ms(5000)));
        long t0 = now();
        inRealtime(x -> assertTrue(timed.doInterruptible(slow)));
        assertEquals(List.of("run", "interruptAction"), slow.log);
        assertTrue(now() - t0 < 4000);
        Recorder quick = new Recorder(e -> RealtimeThread.sleep(ms(10)));
        inRealtime(x -> assertTrue(new Timed(ms(1000)).doInterruptible(quick)));
        assertEquals(List.of("run", "done"), quick.log);

        Timed later = new Timed(ms(5000));
        // resetTime before use replaces the 5 s budget with 30 ms, so a 3 s sleep ends well under
        // 2.5 s.
        later.resetTime(ms(30));
        Recorder reset = new Recorder(e -> RealtimeThread.sleep(ms(3000)));
        t0 = now();
        inRealtime(x -> assertTrue(later.doInterruptible(reset)));
        assertEquals(List.of("run", "interruptAction"), reset.log);
        assertTrue(now() - t0 < 2500);

        // Logic that never blocks outlasts its time; the Timed then takes new logic.
        Timed late = new Timed(ms(30));
        // The body polls now in a spin loop rather than sleeping, so it has no blocking call for
        // the interrupt to break.
        inRealtime(x -> {
            assertTrue(late.doInterruptible(new Recorder(e -> {
                long end = now() + 100;
                while (now() < end)
                    Thread.onSpinWait();
            })));
            assertTrue(late.doInterruptible(new Recorder(e -> { })));
        });
        assertThrows(IllegalArgumentException.class, () -> new Timed(null));
    }

    /**
     * Sends the named signal to this JVM through an external kill command and waits for the
     * command to exit.
     */
    static void kill(String signal) throws Exception {
        new ProcessBuilder("kill", "-" + signal, String.valueOf(ProcessHandle.current().pid())).start().waitFor();
    }

    @Test
    void posixSignalReleasesItsHandlers() throws Exception {
        AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
        AsyncEventHandler h1 = new AsyncEventHandler(() -> first.incrementAndGet());
        AsyncEventHandler h2 = new AsyncEventHandler(() -> second.incrementAndGet());
        int usr1 = POSIXSignalHandler.SIGUSR1;
        AtomicInteger before = new AtomicInteger();
        // A plain JVM signal handler is installed first. It must not run while realtime handlers
        // are registered, and it receives the signal again once the last one is removed.
        sun.misc.Signal.handle(new sun.misc.Signal("USR1"), s -> before.incrementAndGet());
        POSIXSignalHandler.addHandler(usr1, h1);
        kill("USR1");
        await(() -> first.get() == 1);
        // Removing null is expected not to throw. setHandler then leaves h2 as the only handler,
        // since first stays at 1.
        POSIXSignalHandler.removeHandler(usr1, null);
        POSIXSignalHandler.setHandler(usr1, h2);
        kill("USR1");
        await(() -> second.get() == 1);
        assertEquals(0, before.get());
        POSIXSignalHandler.removeHandler(usr1, h2);
        kill("USR1");
        await(() -> before.get() == 1);
        assertEquals(1, first.get());
        assertEquals(1, second.get());

        // KILL and STOP, a signal number out of range for add or remove, and a null handler are
        // all refused.
        assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGKILL, h1));
        assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGSTOP, h1));
        assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(100000, h1));
        assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.removeHandler(100000, h1));
        assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(usr1, null));
        // SIGEMT is negative here, and adding a handler for it is expected to complete without
        // throwing.
        assertTrue(POSIXSignalHandler.SIGEMT < 0);
        POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGEMT, h1);
    }
}
