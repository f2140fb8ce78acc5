/*
 * Concurrency tests for the wait-free write queue, read queue and dequeue, and for the rtsjx
 * counting semaphore. Blocking is checked by starting a helper thread with later, which acts after
 * a fixed delay, and timing the main thread's wait with System.nanoTime. The check is a 40 ms
 * floor against a 50 ms delay, which allows for timer slack. The scope tests build readers and
 * writers in scoped or immortal memory and expect MemoryScopeException when the queue's memory
 * area is one those threads may not reference.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.rtsjx.Semaphore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.jupiter.api.Test;

class QueueTest {
    /**
     * Starts a thread that sleeps for delay milliseconds and then runs r. An interrupt during the
     * sleep only makes r run early.
     */
    static Thread later(long delay, Runnable r) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
            }
            r.run();
        });
        t.start();
        return t;
    }

    @Test
    void writeQueueBetweenRealtimeWriterAndReader() throws Exception {
        // Capacity 2. The reader needs three items, so it stays blocked in read until the main
        // thread writes the third one after the writer has finished.
        WaitFreeWriteQueue q = new WaitFreeWriteQueue(2);
        List<Object> got = new ArrayList<>();
        RealtimeThread reader = new RealtimeThread(null, null, null, null, null, () -> {
            try {
                for (int i = 0; i < 3; i++)
                    got.add(q.read());
            } catch (InterruptedException e) {
            }
        });
        reader.start();
        RealtimeThread writer = new RealtimeThread(null, null, null, null, null, () -> {
            assertTrue(q.write("a"));
            assertTrue(q.write("b"));
        });
        writer.start();
        writer.join();
        // Gives the reader time to take a and b so that c finds room, because write returns false
        // when full rather than waiting.
        Thread.sleep(50);
        assertTrue(q.write("c"));
        reader.join(5000);
        assertEquals(List.of("a", "b", "c"), got);

        assertTrue(q.isEmpty());
        assertTrue(q.write(1));
        assertTrue(q.write(2));
        assertTrue(q.isFull());
        // A full queue rejects the write and keeps its size at 2.
        assertFalse(q.write(3));
        assertEquals(2, q.size());
        // force overwrites the newest element when the queue is full: 2 is replaced by 4, so the
        // reads give 1 and then 4.
        assertTrue(q.force(4));
        assertEquals(1, q.read());
        assertEquals(4, q.read());
        // force returns false when the queue was not full.
        assertFalse(q.force(5));
        q.clear();
        assertTrue(q.isEmpty());
        // Null elements are refused. A capacity of 0 is refused, and so is a null writer.
        assertThrows(IllegalArgumentException.class, () -> q.write(null));
        assertThrows(IllegalArgumentException.class, () -> q.force(null));
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeWriteQueue(0));
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeWriteQueue(2, null));
    }

    @Test
    void readQueueBlocksItsWriterWhileFull() throws Exception {
        // Capacity 2 with the notify flag true, which waitForData needs. With false it throws
        // UnsupportedOperationException.
        WaitFreeReadQueue q = new WaitFreeReadQueue(2, true);
        // read on an empty queue returns null instead of blocking.
        assertNull(q.read());
        q.write("a");
        q.write("b");
        assertTrue(q.isFull());
        assertEquals(2, q.size());
        // The third write blocks while the queue is full, until the helper reads a about 50 ms
        // later.
        later(50, () -> assertEquals("a", q.read()));
        long t0 = System.nanoTime();
        q.write("c");
        assertTrue(System.nanoTime() - t0 >= 40_000_000L);
        assertEquals("b", q.read());
        assertEquals("c", q.read());
        assertTrue(q.isEmpty());
        later(50, () -> {
            try {
                q.write("d");
            } catch (InterruptedException e) {
            }
        });
        // Blocks until the helper writes d.
        q.waitForData();
        assertEquals("d", q.read());
        q.write("e");
        q.clear();
        assertTrue(q.isEmpty());
        assertThrows(IllegalArgumentException.class, () -> q.write(null));
        assertThrows(UnsupportedOperationException.class, () -> new WaitFreeReadQueue(2, false).waitForData());
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeReadQueue(2, null, false));
    }

    @Test
    void dequeueAndScopeRules() throws Exception {
        // Dequeue in heap memory with capacity 2. Blocking and non-blocking calls work on the same
        // store, and nonBlockingRead returns null when the dequeue is empty.
        WaitFreeDequeue d = new WaitFreeDequeue(null, null, 2, HeapMemory.instance());
        assertTrue(d.nonBlockingWrite("x"));
        assertEquals("x", d.blockingRead());
        d.blockingWrite("y");
        assertEquals("y", d.nonBlockingRead());
        assertNull(d.nonBlockingRead());
        // force(null) returns false.
        assertFalse(d.force(null));

        VTMemory scope = new VTMemory(16 * 1024);
        RealtimeThread scopedReader = new RealtimeThread(null, null, null, scope, null, null);
        // A reader whose area is a VTMemory scope cannot use a queue kept in heap memory, either
        // as a read queue or as a write queue.
        assertThrows(MemoryScopeException.class, () -> new WaitFreeReadQueue(scopedReader, null, 2, HeapMemory.instance()));
        assertThrows(MemoryScopeException.class, () -> new WaitFreeWriteQueue(scopedReader, null, 2, HeapMemory.instance()));
        AtomicReference<NoHeapRealtimeThread> nhrt = new AtomicReference<>();
        // The no-heap thread is created inside immortal memory. It is refused a heap-backed queue
        // but accepts one in immortal memory.
        ImmortalMemory.instance().enter(() -> nhrt.set(new NoHeapRealtimeThread(null, ImmortalMemory.instance())));
        assertThrows(MemoryScopeException.class, () -> new WaitFreeWriteQueue(null, nhrt.get(), 2, HeapMemory.instance()));
        assertThrows(MemoryScopeException.class, () -> new WaitFreeReadQueue(null, nhrt.get(), 2, HeapMemory.instance()));
        new WaitFreeReadQueue(null, nhrt.get(), 2, ImmortalMemory.instance());
        assertThrows(IllegalArgumentException.class, () -> new WaitFreeDequeue(() -> { }, null, 2, null));
    }

    @Test
    void semaphoreCounts() throws Exception {
        // The count starts at zero and trywait fails without blocking. Each post adds one, and
        // trywait and wait each take one, so two posts then two takes return to 0.
        Semaphore s = new Semaphore();
        assertEquals(0, s.sema_count());
        assertFalse(s.sema_trywait());
        assertTrue(s.sema_post());
        assertTrue(s.sema_post());
        assertEquals(2, s.sema_count());
        assertTrue(s.sema_trywait());
        s.sema_wait();
        assertEquals(0, s.sema_count());
        later(50, s::sema_post);
        long t0 = System.nanoTime();
        // Blocks until the helper posts about 50 ms later.
        s.sema_wait_interruptible();
        assertTrue(System.nanoTime() - t0 >= 40_000_000L);
        Thread me = Thread.currentThread();
        // An interrupt while blocked comes out of the interruptible wait as InterruptedException.
        later(50, me::interrupt);
        assertThrows(InterruptedException.class, s::sema_wait_interruptible);
    }
}
