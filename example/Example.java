import javax.realtime.AsyncEventHandler;
import javax.realtime.MemoryArea;
import javax.realtime.PeriodicParameters;
import javax.realtime.PeriodicTimer;
import javax.realtime.PhysicalMemoryManager;
import javax.realtime.RawMemoryAccess;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;
import javax.realtime.VTMemory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A short program on the library: a periodic realtime thread, a handler released by a periodic
 * timer, a scope with a portal, and a raw memory region.
 */
public class Example {
    /**
     * Expected output: up to five on-time releases in about 5 × 20 = 100 ms, a handler count of at
     * least three, the portal time and its scope, and a sum of 10.
     */
    public static void main(String[] args) throws Exception {
        // A realtime thread released every 20 ms counts five releases.
        AtomicInteger releases = new AtomicInteger();
        // Only releases that waitForNextPeriod reports as on time are counted, so the printed
        // count can be below five.
        RealtimeThread periodic = new RealtimeThread(null, new PeriodicParameters(new RelativeTime(20, 0))) {
            public void run() {
                for (int i = 0; i < 5; i++)
                    if (waitForNextPeriod())
                        releases.incrementAndGet();
            }
        };
        // The start time is taken before start(), so the elapsed time includes thread start-up on
        // top of about 5 × 20 = 100 ms.
        long start = System.nanoTime();
        periodic.start();
        periodic.join();
        System.out.println("periodic thread: " + releases.get() + " releases on time in "
                           + (System.nanoTime() - start) / 1000000 + " ms");

        // A periodic timer releases a handler every 10 ms, three times.
        AtomicInteger handled = new AtomicInteger();
        AsyncEventHandler handler = new AsyncEventHandler(() -> {
            // The handler locks the same object the main thread waits on, so notifyAll cannot be
            // lost between the check and the wait.
            synchronized (handled) {
                handled.incrementAndGet();
                handled.notifyAll();
            }
        });
        PeriodicTimer timer = new PeriodicTimer(null, new RelativeTime(10, 0), handler);
        timer.start();
        synchronized (handled) {
            // The loop re-checks the count, which covers spurious wakeups and releases that happen
            // before the wait.
            while (handled.get() < 3)
                handled.wait();
        }
        // A release can land between the third wakeup and destroy, so the printed count can exceed
        // three.
        timer.destroy();
        System.out.println("timer: handler released " + handled.get() + " times");

        // A scope holds a time in its portal; a nested scope reads it back.
        VTMemory scope = new VTMemory(16 * 1024);
        StringBuilder seen = new StringBuilder();
        RealtimeThread scoped = new RealtimeThread(null, null, null, null, null, () -> scope.enter(() -> {
            // The portal object is allocated in the current area, which here is this scope, so
            // getMemoryArea on it reports the outer scope.
            scope.setPortal(new RelativeTime(42, 0));
            new VTMemory(4096).enter(() -> seen.append(scope.getPortal()).append(" from ")
                .append(MemoryArea.getMemoryArea(scope.getPortal())));
        }));
        scoped.start();
        scoped.join();
        System.out.println("scope portal: " + seen);

        // A raw memory region is written and read back.
        RawMemoryAccess raw = new RawMemoryAccess(PhysicalMemoryManager.ALIGNED, 64);
        // Four ints fill the first 16 of the region's 64 bytes.
        raw.setInts(0, new int[] {1, 2, 3, 4}, 0, 4);
        int[] back = new int[4];
        raw.getInts(0, back, 0, 4);
        System.out.println("raw memory at 0x" + Long.toHexString(raw.getMappedAddress()) + ": "
                           + (back[0] + back[1] + back[2] + back[3]) + " = 1 + 2 + 3 + 4");
        // Unmapped only after the values have been read back.
        raw.unmap();
    }
}
