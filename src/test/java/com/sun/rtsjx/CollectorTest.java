/*
 * JUnit tests of the real-time collector's controls, run against the live VM. They set and read
 * parameters by name, by id and through typed accessors, and force collections while waiting for
 * start, end and priority handlers. They also read and change settings through the beans
 * registered on the platform MBean server, and check allocation totals against a thread that has
 * ended. The tests share one collector instance and none restores the values it sets, so later
 * tests see them. Waits poll rather than block.
 */
package com.sun.rtsjx;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.realtime.AsyncEventHandler;
import javax.realtime.RealtimeSystem;
import javax.realtime.RelativeTime;
import org.junit.jupiter.api.Test;

class CollectorTest {
    /**
     * Polls every 10 ms for at most 500 rounds, about five seconds. It then asserts once more, so
     * a condition that turns true only after the last poll still passes.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    @Test
    void collectorParameters() {
        FullyConcurrentGarbageCollector gc = FullyConcurrentGarbageCollector.getInstance();
        assertSame(gc, RealtimeSystem.currentGC());
        assertEquals(new RelativeTime(1, 0), gc.getPreemptionLatency());
        assertTrue(FullyConcurrentGarbageCollector.isActive());
        assertTrue(FullyConcurrentGarbageCollector.test("NormalPriority"));
        assertFalse(FullyConcurrentGarbageCollector.test("NoSuchParameter"));
        // Unknown names are reported rather than thrown: test and set return false, and the id and
        // value lookups both give 0.
        assertEquals(0, FullyConcurrentGarbageCollector.getParameterID("NoSuchParameter"));
        assertFalse(FullyConcurrentGarbageCollector.set("NoSuchParameter", 1));
        assertEquals(0, FullyConcurrentGarbageCollector.get("NoSuchParameter"));
        assertTrue(FullyConcurrentGarbageCollector.set("NormalSlideFactor", 7));
        assertEquals(7, FullyConcurrentGarbageCollector.get("NormalSlideFactor"));
        // The id found by name addresses the same parameter, so a value written by id is read back
        // by id.
        int id = FullyConcurrentGarbageCollector.getParameterID("NormalSlideFactor");
        FullyConcurrentGarbageCollector.set(id, 9);
        assertEquals(9, FullyConcurrentGarbageCollector.get(id));

        gc.setNormalPriority(15);
        assertEquals(15, FullyConcurrentGarbageCollector.getNormalPriority());
        FullyConcurrentGarbageCollector.setBoostedPriority(45);
        assertEquals(45, FullyConcurrentGarbageCollector.getBoostedPriority());
        // Critical priority follows the boosted priority: right after boosted is set to 45, it
        // also reads 45.
        assertEquals(45, FullyConcurrentGarbageCollector.getCriticalPriority());
        gc.setCriticalBoundary(50);
        assertEquals(50, FullyConcurrentGarbageCollector.getCriticalBoundary());
        gc.setNormalWorkers(1);
        assertEquals(1, gc.getNormalWorkers());
        // Only the normal worker count was set; the boosted count is expected to equal the
        // processor count.
        assertEquals(Runtime.getRuntime().availableProcessors(), gc.getBoostedWorkers());
        FullyConcurrentGarbageCollector.setCriticalReservedBytes(1 << 20);
        assertEquals(1 << 20, FullyConcurrentGarbageCollector.getCriticalReservedBytes());
        assertTrue(FullyConcurrentGarbageCollector.get("CurrentFreeBytes") > 0);
        assertTrue(FullyConcurrentGarbageCollector.get("TotalAllocations") > 0);
    }

    @Test
    void collectionsReleaseHandlersAndCount() throws Exception {
        AtomicInteger starts = new AtomicInteger(), ends = new AtomicInteger(), changes = new AtomicInteger();
        AsyncEventHandler start = new AsyncEventHandler(() -> starts.incrementAndGet());
        AsyncEventHandler end = new AsyncEventHandler(() -> ends.incrementAndGet());
        // The handlers are attached before the count is read and System.gc is called, so the
        // forced cycle can release both.
        FullyConcurrentGarbageCollector.addStartHandler(start);
        FullyConcurrentGarbageCollector.addEndHandler(end);
        int count = FullyConcurrentGarbageCollector.getInvocationCount();
        System.gc();
        await(() -> starts.get() > 0 && ends.get() > 0);
        assertTrue(FullyConcurrentGarbageCollector.getInvocationCount() > count);
        // Detached afterwards, leaving these handlers off the collector for the other tests.
        FullyConcurrentGarbageCollector.removeStartHandler(start);
        FullyConcurrentGarbageCollector.removeEndHandler(end);

        count = FullyConcurrentGarbageCollector.getInvocationCount();
        FullyConcurrentGarbageCollector.startAsyncGC(40);
        // Returns once the invocation count passes the value read before the asynchronous start;
        // the assertion confirms it rose.
        FullyConcurrentGarbageCollector.waitThreshold(count);
        assertTrue(FullyConcurrentGarbageCollector.getInvocationCount() > count);
        // A count equal to the threshold is not enough: it waits for the time limit or one more cycle.
        int reached = FullyConcurrentGarbageCollector.getInvocationCount();
        long t0 = System.nanoTime();
        FullyConcurrentGarbageCollector.waitThreshold(reached, new RelativeTime(50, 0));
        // The 50 ms limit is checked against 40 ms, leaving 10 ms of slack for a wait that returns
        // slightly early.
        assertTrue(System.nanoTime() - t0 >= 40_000_000L || FullyConcurrentGarbageCollector.getInvocationCount() > reached);

        AsyncEventHandler priority = new AsyncEventHandler(() -> changes.incrementAndGet());
        FullyConcurrentGarbageCollector.addPriorityHandler(priority);
        FullyConcurrentGarbageCollector gc = FullyConcurrentGarbageCollector.getInstance();
        // Alternating between 20 and 21 makes every call a real change. The loop gives up after
        // 100 rounds of 20 ms, about 2 seconds, and the assertion then fails if no release came.
        for (int i = 0; i < 100 && changes.get() == 0; i++) {
            gc.setNormalPriority(20 + i % 2);
            Thread.sleep(20);
        }
        assertTrue(changes.get() > 0);
        FullyConcurrentGarbageCollector.removePriorityHandler(priority);
    }

    @Test
    void managementBeansReadAndChangeTheCollector() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName summary = new ObjectName("realtime.rtgc:type=Summary");
        ObjectName nonCritical = new ObjectName("realtime.rtgc:type=NonCriticalThreads");
        ObjectName critical = new ObjectName("realtime.rtgc:type=CriticalThreads");
        ObjectName debug = new ObjectName("realtime.debug:type=JRTSDebug");
        // The test never registers these beans itself, so all four must already be present on the
        // platform server.
        for (ObjectName name : new ObjectName[] {summary, nonCritical, critical, debug})
            assertTrue(server.isRegistered(name), name.toString());
        assertNotNull(RealtimeMemoryManagerImpl.getInstance());

        assertEquals("Summary of RTGC behavior", server.getAttribute(summary, "Description"));
        // Allocates and copies 1 MiB so the allocated byte count is above zero.
        new byte[1 << 20].clone();
        assertTrue((Long) server.getAttribute(summary, "AllocatedBytes") > 0);
        assertTrue((Long) server.getAttribute(summary, "CurrentNonFragmentedBytes") >= 0);
        assertTrue((Long) server.getAttribute(summary, "CurrentFragmentedBytes") >= 0);
        server.invoke(summary, "reset", null, null);
        // The 5 ms sleep after reset gives the recent rate a non-empty interval to cover.
        Thread.sleep(5);
        assertTrue((Long) server.getAttribute(summary, "RecentAllocationRate") >= 0);
        int longTerm = (Integer) server.getAttribute(summary, "LongTermPercentageCPU");
        assertTrue(longTerm >= 0 && longTerm <= 100);
        System.gc();
        assertNotNull(server.getAttribute(summary, "LastGcInfo"));

        server.invoke(nonCritical, "changeNormalPriority", new Object[] {25}, new String[] {"int"});
        assertEquals(25, FullyConcurrentGarbageCollector.getNormalPriority());
        assertEquals(25, server.getAttribute(nonCritical, "NormalPriority"));
        // 5000000000 exceeds the int maximum of 2147483647, so this checks the attribute travels
        // as a long through the bean and the collector.
        server.setAttribute(nonCritical, new Attribute("BoostedMinFreeBytes", 5000000000L));
        assertEquals(5000000000L, FullyConcurrentGarbageCollector.get("BoostedMinFreeBytes"));
        assertEquals(5000000000L, server.getAttribute(nonCritical, "BoostedMinFreeBytes"));
        server.invoke(nonCritical, "changeNormalWorkers", new Object[] {2}, new String[] {"int"});
        assertEquals(2, server.getAttribute(nonCritical, "NormalWorkers"));
        assertTrue((Long) server.getAttribute(nonCritical, "TotalTimeBoosted") >= 0);
        // The value is written directly as a collector parameter, so the reset that follows must
        // bring it below 1000000.
        FullyConcurrentGarbageCollector.set("LongestTimeBoosted", 1000000);
        assertEquals(1000000L, server.getAttribute(nonCritical, "LongestTimeBoosted"));
        server.invoke(nonCritical, "reset", null, null);
        assertTrue((Long) server.getAttribute(nonCritical, "LongestTimeBoosted") < 1000000);

        // Setting the attribute reaches the collector because CriticalThreadsImpl forwards the
        // setter.
        server.setAttribute(critical, new Attribute("CriticalBoundary", 60));
        assertEquals(60, FullyConcurrentGarbageCollector.getCriticalBoundary());
        server.setAttribute(critical, new Attribute("CriticalReservedBytes", 8192L));
        assertEquals(8192L, FullyConcurrentGarbageCollector.getCriticalReservedBytes());
        assertEquals(FullyConcurrentGarbageCollector.getCriticalPriority(), server.getAttribute(critical, "CriticalPriority"));

        server.setAttribute(debug, new Attribute("DeterministicMode", true));
        assertEquals(true, server.getAttribute(debug, "DeterministicMode"));
        assertTrue(((String) server.getAttribute(debug, "ModeInfo")).startsWith("Deterministic mode"));
        server.invoke(debug, "activateDebuggingMode", null, null);
        // activateDebuggingMode turns deterministic mode off, as the last assertion checks.
        assertEquals(false, server.getAttribute(debug, "DeterministicMode"));
    }

    /**
     * Each 64 KiB array is stored in this volatile static, so every allocation has an effect
     * outside the thread.
     */
    static volatile byte[] sink;

    @Test
    void allocationFiguresCountEndedThreadsAndStartAtTheBean() throws Exception {
        long before = FullyConcurrentGarbageCollector.get("TotalAllocations");
        // The bean is created just before the allocating thread starts, so its recent rate begins
        // from that point.
        ImportantThreadsImpl fresh = new ImportantThreadsImpl();
        Thread t = new Thread(() -> {
            // 512 arrays of 1 << 16 bytes make 33554432 bytes, which is exactly the 32 << 20 the
            // total must rise by.
            for (int i = 0; i < 512; i++)
                sink = new byte[1 << 16];
        });
        t.start();
        t.join();
        Thread.sleep(20);
        long rate = fresh.getRecentAllocationRate();
        long after = FullyConcurrentGarbageCollector.get("TotalAllocations");
        assertTrue(after - before >= 32 << 20, "rose " + (after - before));
        // Bounds the reported rate times the 20 ms slept by the measured rise, with 4096 bytes of
        // slack.
        assertTrue(rate * 20 <= after - before + 4096, "rate " + rate);
    }

    @Test
    void steadyModeReportsChanges() {
        // Each call returns true only when it changes the mode: entering twice gives true then
        // false, and exiting does the same.
        assertTrue(SteadyMode.enterSteadyMode());
        assertFalse(SteadyMode.enterSteadyMode());
        assertTrue(SteadyMode.exitSteadyMode());
        assertFalse(SteadyMode.exitSteadyMode());
    }
}
