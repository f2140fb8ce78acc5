/*
 * Tests memory areas: heap and immortal memory, VTMemory scopes, allocation through newInstance
 * and newArray, size estimates, reference counts and portals, join, per-thread allocation limits,
 * scope swapping through ScopedMemoryUtilities, VMDebug output and the rtsjx helpers. Scopes are
 * entered only from RealtimeThreads, so most checks run through inRealtime, which rethrows any
 * failure on the JUnit thread. wrap adapts throwing logic to the Runnable that enter accepts.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.rtsjx.Finalizer;
import com.sun.rtsjx.RTSJPolicies;
import com.sun.rtsjx.ReplacementForScopeAllocatedObject;
import com.sun.rtsjx.ScopedMemoryUtilities;
import com.sun.rtsjx.VMDebug;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class MemoryTest {
    /**
     * Like Runnable but may throw any Throwable, so test bodies can call blocking or reflective
     * methods directly.
     */
    interface Logic {
        void run() throws Throwable;
    }

    // Scopes admit realtime threads only.
    static void inRealtime(Logic logic) throws Throwable {
        inRealtime(null, logic);
    }

    /**
     * The limits become the thread's memory parameters. The join has no timeout, and the captured
     * failure is rethrown exactly as thrown.
     */
    static void inRealtime(MemoryParameters limits, Logic logic) throws Throwable {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        RealtimeThread t = new RealtimeThread(null, null, limits, null, null, () -> {
            try {
                logic.run();
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        t.start();
        t.join();
        if (failure.get() != null)
            throw failure.get();
    }

    /**
     * Unchecked exceptions and errors pass through unchanged, so assertThrows and assertion
     * failures keep their type; checked ones are wrapped in RuntimeException.
     */
    static Runnable wrap(Logic logic) {
        return () -> {
            try {
                logic.run();
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    void heapAndImmortalMemoryAllocate() throws Exception {
        for (MemoryArea area : new MemoryArea[] {HeapMemory.instance(), ImmortalMemory.instance()}) {
            AtomicReference<Object> current = new AtomicReference<>();
            // Both enter and executeInArea make the area current, and an object made inside
            // executeInArea reports that area.
            area.enter(() -> current.set(RealtimeThread.getCurrentMemoryArea()));
            assertSame(area, current.get());
            area.executeInArea(() -> current.set(new Object[] {RealtimeThread.getCurrentMemoryArea(), new RelativeTime()}));
            assertSame(area, ((Object[]) current.get())[0]);
            assertSame(area, MemoryArea.getMemoryArea(((Object[]) current.get())[1]));

            long consumed = area.memoryConsumed();
            Object v = area.newInstance(Vector.class);
            Object byConstructor = area.newInstance(StringBuilder.class.getConstructor(String.class), new Object[] {"x"});
            long[] array = (long[]) area.newArray(long.class, 100);
            assertEquals(100, array.length);
            assertEquals("x", byConstructor.toString());
            for (Object o : new Object[] {v, byConstructor, array})
                assertSame(area, MemoryArea.getMemoryArea(o));
            // size is 0 for both areas while memoryRemaining stays positive.
            assertEquals(0, area.size());
            assertTrue(area.memoryRemaining() > 0);
            // In immortal memory the 100 longs alone add at least 800 bytes to consumption.
            if (area == ImmortalMemory.instance())
                assertTrue(area.memoryConsumed() >= consumed + 800);
            consumed = area.memoryConsumed();
            // An interface or abstract class gives InstantiationException, and the inaccessible
            // HeapMemory constructor gives IllegalAccessException. A throwing constructor's own
            // exception comes through unwrapped, and none of these failures adds to immortal
            // consumption.
            assertThrows(InstantiationException.class, () -> area.newInstance(Runnable.class));
            assertThrows(InstantiationException.class, () -> area.newInstance(Shape.class));
            assertThrows(IllegalAccessException.class, () -> area.newInstance(HeapMemory.class));
            assertThrows(IllegalStateException.class, () -> area.newInstance(Refusing.class));
            if (area == ImmortalMemory.instance())
                assertEquals(consumed, area.memoryConsumed());
            // A negative array length, null logic, and a bare enter on an area built without logic
            // are each refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> area.newArray(int.class, -1));
            assertThrows(IllegalArgumentException.class, () -> area.enter(null));
            assertThrows(IllegalArgumentException.class, () -> area.enter());
        }
    }

    static abstract class Shape {
    }

    static class Refusing {
        Refusing() {
            throw new IllegalStateException();
        }
    }

    static class Small {
        int a;
    }

    /**
     * Large adds two longs, 16 bytes, and a reference on top of Small, which is why its estimate
     * must exceed Small's by at least 20.
     */
    static class Large extends Small {
        long b, c;
        Object d;
    }

    @Test
    void sizeEstimatesFollowFieldsAndElements() {
        SizeEstimator small = new SizeEstimator(), large = new SizeEstimator();
        small.reserve(Small.class, 1);
        large.reserve(Large.class, 1);
        assertTrue(small.getEstimate() > 0);
        assertTrue(large.getEstimate() >= small.getEstimate() + 20);
        SizeEstimator two = new SizeEstimator();
        // Reserving another estimator n times adds n times its estimate, so two holds 2 × small +
        // large.
        two.reserve(small, 2);
        two.reserve(large);
        assertEquals(2 * small.getEstimate() + large.getEstimate(), two.getEstimate());
        SizeEstimator longs = new SizeEstimator(), bytes = new SizeEstimator(), refs = new SizeEstimator();
        longs.reserveArray(100, long.class);
        bytes.reserveArray(100, byte.class);
        refs.reserveArray(100);
        // 100 longs need at least 800 bytes, 100 references at least 400 and 100 bytes at least
        // 100, in that size order.
        assertTrue(longs.getEstimate() >= 800 && bytes.getEstimate() >= 100 && refs.getEstimate() >= 400);
        assertTrue(longs.getEstimate() > refs.getEstimate() && refs.getEstimate() > bytes.getEstimate());
        // The class form refuses a primitive type and the array form refuses a non-primitive
        // element type.
        assertThrows(IllegalArgumentException.class, () -> small.reserve(int.class, 1));
        assertThrows(IllegalArgumentException.class, () -> small.reserveArray(1, String.class));
    }

    @Test
    void scopeCountsItsThreadsAndDropsItsPortal() throws Throwable {
        VTMemory scope = new VTMemory(64 * 1024);
        assertTrue(scope.toString().startsWith("(VTMemory) ScopedMemory # "));
        // A plain thread may not enter a scope.
        assertThrows(MemoryAccessError.class, () -> scope.enter(() -> { }));
        RelativeTime outside = new RelativeTime();
        inRealtime(() -> {
            List<Object> seen = new ArrayList<>();
            scope.enter(() -> {
                Object mine = new Object();
                RelativeTime time = new RelativeTime(1, 0);
                // A portal allocated outside the scope is refused, while one made inside is
                // accepted.
                assertThrows(IllegalAssignmentError.class, () -> scope.setPortal(outside));
                scope.setPortal(time);
                seen.add(scope.getReferenceCount());
                seen.add(MemoryArea.getMemoryArea(mine));
                seen.add(RealtimeThread.getCurrentMemoryArea());
                VTMemory inner = new VTMemory(1024);
                inner.enter(() -> {
                    // Nested inside scope, the stack depth is 3 and inner's depth is 2; entering
                    // the outer scope again from inner is a cycle.
                    seen.add(RealtimeThread.getMemoryAreaStackDepth());
                    seen.add(inner.depth());
                    seen.add(scope.getPortal());
                    assertThrows(ScopedCycleException.class, () -> scope.enter(() -> { }));
                });
                seen.add(MemoryArea.getMemoryArea(time));
            });
            // Expected, in order: one thread inside, the object and current area both in scope,
            // depth 3, inner depth 2, the portal's value, and the portal still in scope.
            assertEquals(List.of(1, scope, scope, 3, 2, new RelativeTime(1, 0), scope), seen);
            // Once the last thread leaves, the count drops to 0 and the portal is cleared. With
            // the scope off the thread's stack, executeInArea and newInstance are refused; from
            // heap entered inside the scope it is still reachable.
            assertEquals(0, scope.getReferenceCount());
            scope.enter(() -> assertNull(scope.getPortal()));
            assertThrows(InaccessibleAreaException.class, () -> scope.executeInArea(() -> { }));
            assertThrows(InaccessibleAreaException.class, () -> scope.newInstance(Object.class));
            scope.enter(() -> HeapMemory.instance().executeInArea(() -> scope.executeInArea(
                () -> assertSame(scope, RealtimeThread.getCurrentMemoryArea()))));
        });
    }

    @Test
    void scopeRefusesMoreThanItsSize() throws Throwable {
        VTMemory scope = new VTMemory(1024);
        inRealtime(() -> scope.enter(wrap(() -> {
            // After 500 bytes, at most 1024 − 500 = 524 remain, so 600 more bytes fail while a
            // plain Object still fits.
            assertEquals(1024, scope.getMaximumSize());
            scope.newArray(byte.class, 500);
            assertTrue(scope.memoryConsumed() >= 500);
            assertTrue(scope.memoryRemaining() <= 524);
            assertThrows(OutOfMemoryError.class, () -> scope.newArray(byte.class, 600));
            assertSame(scope, MemoryArea.getMemoryArea(scope.newInstance(Object.class)));
        })));
        // Leaving the scope resets its consumption to 0; a scope of size 0 has no room even for an
        // Object.
        inRealtime(() -> scope.enter(() -> assertEquals(0, scope.memoryConsumed())));
        VTMemory none = new VTMemory(0);
        inRealtime(() -> none.enter(() -> {
            assertEquals(0, none.memoryRemaining());
            assertThrows(OutOfMemoryError.class, () -> none.newInstance(Object.class));
        }));
        // An initial size of 2048 above a 1024 maximum is refused.
        assertThrows(IllegalArgumentException.class, () -> new VTMemory(2048, 1024));
    }

    @Test
    void joinWaitsForTheScopeToEmpty() throws Throwable {
        VTMemory scope = new VTMemory(4096);
        AtomicInteger ran = new AtomicInteger();
        RealtimeThread inside = new RealtimeThread(null, null, null, null, null,
            () -> scope.enter(wrap(() -> {
                // The inside thread holds the scope for 300 ms, so the 20 ms join below must
                // return long before that, with the count still 1.
                Thread.sleep(300);
                ran.set(-1);
            })));
        inside.start();
        Thread.sleep(50);
        assertEquals(1, scope.getReferenceCount());
        long t0 = System.nanoTime();
        inRealtime(() -> scope.join(new RelativeTime(20, 0)));
        assertTrue(System.nanoTime() - t0 < 250_000_000L);
        assertEquals(1, scope.getReferenceCount());
        // joinAndEnter waits until the inside thread has left. It then sees ran at −1 and the
        // joiner alone in the scope, so ran becomes 1.
        inRealtime(() -> scope.joinAndEnter(() -> ran.set(ran.get() == -1 ? scope.getReferenceCount() : 0)));
        assertEquals(1, ran.get());
        inRealtime(() -> {
            // With the scope empty, join returns at once. joinAndEnter without logic is refused on
            // a scope built without logic, and null logic gives NullPointerException.
            scope.join();
            assertThrows(IllegalArgumentException.class, () -> scope.joinAndEnter());
            assertThrows(IllegalArgumentException.class, () -> scope.joinAndEnter(new RelativeTime(1, 0)));
            assertThrows(NullPointerException.class, () -> scope.joinAndEnter((Runnable) null));
            assertThrows(NullPointerException.class, () -> scope.joinAndEnter(null, new RelativeTime(1, 0)));
            // Logic given at construction runs on each of the three entries, and the final call
            // runs its own logic: 1 + 3 + 1 = 5.
            VTMemory attached = new VTMemory(4096, () -> ran.incrementAndGet());
            attached.joinAndEnter();
            attached.joinAndEnter(new RelativeTime(10, 0));
            attached.enter();
            scope.joinAndEnter(() -> ran.incrementAndGet(), new RelativeTime(10, 0));
        });
        assertEquals(5, ran.get());
    }

    @Test
    void objectsLiveWhereTheyWereMade() throws Throwable {
        // Library singletons live in immortal memory, while an object made from the JUnit thread
        // lives in the heap.
        assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(PhysicalMemoryManager.ALIGNED));
        assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(AsynchronouslyInterruptedException.getGeneric()));
        assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(HeapMemory.instance()));
        assertSame(HeapMemory.instance(), MemoryArea.getMemoryArea(new RelativeTime()));
        // A library object is noted where it is made; any other object where it is first asked about.
        AtomicReference<Object[]> made = new AtomicReference<>();
        ImmortalMemory.instance().enter(() -> {
            Object mine = new Object();
            // Asking inside immortal memory records the object there, so the later query from the
            // heap still answers immortal.
            made.set(new Object[] {new AbsoluteTime(), MemoryArea.getMemoryArea(mine), mine});
        });
        assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(made.get()[0]));
        assertSame(ImmortalMemory.instance(), made.get()[1]);
        assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(made.get()[2]));
        assertThrows(IllegalArgumentException.class, () -> MemoryArea.getMemoryArea(null));
    }

    @Test
    void memoryParametersLimitWhatASchedulableAllocates() throws Throwable {
        // Under these limits a second 40-byte heap array exceeds 64 bytes, and after 16 immortal
        // bytes a Small exceeds 32; the 1000 bytes in a scope are not counted against either
        // limit.
        inRealtime(new MemoryParameters(64, 32), () -> {
            HeapMemory.instance().newArray(byte.class, 40);
            assertThrows(OutOfMemoryError.class, () -> HeapMemory.instance().newArray(byte.class, 40));
            ImmortalMemory.instance().newArray(byte.class, 16);
            assertThrows(OutOfMemoryError.class, () -> ImmortalMemory.instance().newInstance(Small.class));
            VTMemory other = new VTMemory(4096);
            other.enter(() -> other.newArray(byte.class, 1000));
        });
        AtomicReference<Throwable> refused = new AtomicReference<>();
        AsyncEventHandler h = new AsyncEventHandler(() -> {
            try {
                HeapMemory.instance().newArray(byte.class, 8);
            } catch (Throwable e) {
                refused.set(e);
            }
        });
        // A 16-byte limit is expected to make even an 8-byte array fail inside the handler.
        h.setMemoryParameters(new MemoryParameters(16, MemoryParameters.NO_MAX));
        AsyncEvent event = new AsyncEvent();
        event.addHandler(h);
        event.fire();
        // Polls for up to two seconds for the handler to record its failure.
        for (int i = 0; i < 200 && refused.get() == null; i++)
            Thread.sleep(10);
        assertTrue(refused.get() instanceof OutOfMemoryError);
    }

    @Test
    void readyScopesSwapWhatTheyHold() throws Throwable {
        VTMemory a = new VTMemory(4096), b = new VTMemory(4096);
        assertTrue(ScopedMemoryUtilities.readyForSwap(a, true));
        assertTrue(ScopedMemoryUtilities.readyForSwap(b, true));
        inRealtime(() -> a.enter(() -> {
            a.setPortal(new RelativeTime(5, 0));
            a.newArray(byte.class, 16);
            // A scope in use cannot be swapped.
            assertThrows(InaccessibleAreaException.class, () -> ScopedMemoryUtilities.swapWith(a, b));
        }));
        Object portal = a.getPortal();
        long consumed = a.memoryConsumed();
        assertEquals(new RelativeTime(5, 0), portal);
        // The portal and the 16-byte array give a consumption of at least 32 bytes, and a scope
        // holding data reports not ready.
        assertTrue(consumed >= 32);
        assertFalse(ScopedMemoryUtilities.readyForSwap(a, true));
        assertTrue(ScopedMemoryUtilities.readyForSwap(b, false));
        // readyForSwap with false returns true yet leaves b refused by swapWith; calling it with
        // true lets the swap go through.
        assertThrows(MemoryScopeException.class, () -> ScopedMemoryUtilities.swapWith(a, b));
        assertTrue(ScopedMemoryUtilities.readyForSwap(b, true));
        ScopedMemoryUtilities.swapWith(a, b);
        // The swap moves the portal and the consumption into b and leaves a with no portal.
        assertSame(b, MemoryArea.getMemoryArea(portal));
        assertSame(portal, b.getPortal());
        assertEquals(consumed, b.memoryConsumed());
        assertNull(a.getPortal());
        // readyForSwap with false then empties b, clearing its portal and consumption.
        assertTrue(ScopedMemoryUtilities.readyForSwap(b, false));
        assertNull(b.getPortal());
        assertEquals(0, b.memoryConsumed());
    }

    @Test
    void vmDebugPrintsWhatTheVmKnows() throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer and is restored in finally, so later tests print normally even
        // if a call fails.
        System.setOut(new PrintStream(printed, true));
        try {
            VMDebug.printInteger(4242);
            VMDebug.cma_debug(VMDebug.CMA_DEBUG_PRINT_HEAP);
            VMDebug.cma_debug(VMDebug.CMA_DEBUG_PRINT_SYSTEM_DICTIONARY);
            VMDebug.displaySpace(ImmortalMemory.instance());
            VMDebug.dumpObject(new RelativeTime(7, 8), 1);
            inRealtime(() -> new VTMemory(2048).enter(() -> VMDebug.cma_debug(VMDebug.CMA_DEBUG_PRINT_SCOPED_MEMORY_AREA_INFO)));
            // An unknown command number returns −1 and prints a notice naming it.
            assertEquals(-1, VMDebug.undocumentedCommand(99, null));
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        for (String expected : new String[] {"4242", "heap: used", "classes loaded", "ImmortalMemory #",
                                              "javax.realtime.RelativeTime@", "milliseconds = 7", "VTMemory #",
                                              "HeapMemory #", "references 1", "undocumented command 99"})
            assertTrue(text.contains(expected), expected);
        System.gc();
        assertTrue(VMDebug.getGCTime() >= 0 && VMDebug.getSafepointTime() >= 0);
        // set_cma returns the previous allocation area, the heap here; until restored, objects
        // made on this thread go to immortal memory.
        MemoryArea previous = VMDebug.set_cma(ImmortalMemory.instance());
        try {
            assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(new RelativeTime()));
        } finally {
            VMDebug.set_cma(previous);
        }
        assertSame(HeapMemory.instance(), previous);
    }

    @Test
    void rtsjxHelpers() throws Exception {
        assertSame(ReplacementForScopeAllocatedObject.getInstance(), ReplacementForScopeAllocatedObject.getInstance());
        // The replacement object is a single shared instance with a fixed name and its own named
        // thread.
        assertEquals("JRTSSafeDummyReplacement", ReplacementForScopeAllocatedObject.getInstance().toString());
        assertEquals("ReplacementForScopeAllocatedThread", ReplacementForScopeAllocatedObject.getThread().getName());

        AtomicInteger runs = new AtomicInteger();
        AsyncEvent event = new AsyncEvent();
        event.addHandler(new AsyncEventHandler(() -> runs.incrementAndGet()));
        Finalizer f = new Finalizer();
        f.setReference(event);
        Method finalize = Finalizer.class.getDeclaredMethod("finalize");
        finalize.setAccessible(true);
        // Running the finalizer on the event stops it from releasing its handler, so a later fire
        // gives no run within 100 ms.
        finalize.invoke(f);
        event.fire();
        Thread.sleep(100);
        assertEquals(0, runs.get());

        assertTrue(RTSJPolicies.checkBidirectionnalReferences());
        Field check = RTSJPolicies.class.getDeclaredField("checkBidirectionnalReferences");
        check.setAccessible(true);
        RTSJPolicies.disableCheckBidirectionnalReferences();
        try {
            assertFalse(RTSJPolicies.checkBidirectionnalReferences());
        } finally {
            // The default of true is restored by reflection, so later tests see the check enabled.
            check.set(null, true);
        }
    }
}
