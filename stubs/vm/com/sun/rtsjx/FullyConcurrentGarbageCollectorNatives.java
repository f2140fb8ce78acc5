/*
 * Stand-in for the real-time VM: the JDK's collector stands in for the real-time one. Its
 * collection notifications release the start and end events, its collection count is the
 * invocation count. Parameters live in a table by name (id 0: unknown). Tunables keep the value
 * last set; their defaults: NormalPriority 11, BoostedPriority and RTGCCriticalBoundary 40,
 * StartCPUs and MaxCPUs the number of processors, all others 0. Statistics are read from the JDK
 * at each call: TotalAllocations and RealtimeAllocations (bytes allocated since the VM started,
 * by ended threads too), the
 * heap's CurrentFreeBytes (max - used) split into NonFragmentedBytes (max - committed) and
 * FragmentedBytes (committed - used), TotalTimeBoosted and TotalTimeWithAllocationBlocked (total
 * collection time, ms), LongestTimeBoosted and LongestTimeWithAllocationBlocked (the longest
 * collection since they were set, ms); currentX reads the tunable X.
 */
package com.sun.rtsjx;

import com.sun.management.GarbageCollectionNotificationInfo;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.List;
import javax.management.NotificationEmitter;
import javax.management.openmbean.CompositeData;
import javax.realtime.AsyncEvent;

final class FullyConcurrentGarbageCollectorNatives {
    private static final List<String> NAMES = Arrays.asList(
        "NormalPriority", "BoostedPriority", "RTGCCriticalBoundary", "StartCPUs", "MaxCPUs",
        "SlidingBoostedModeAllocations", "BoostedMinFreeBytes", "BoostedSlideFactor",
        "BoostedSafetyMargin", "SlidingNormalModeAllocations", "NormalMinFreeBytes",
        "NormalSlideFactor", "NormalSafetyMargin", "RTSJDisableAtomicThreadDump",
        "TotalAllocations", "RealtimeAllocations", "CurrentFreeBytes", "NonFragmentedBytes",
        "FragmentedBytes", "TotalTimeBoosted", "TotalTimeWithAllocationBlocked",
        "LongestTimeBoosted", "LongestTimeWithAllocationBlocked", "currentNormalPriority",
        "currentBoostedPriority", "currentNormalWorkers");
    private static final int TUNABLES = 14;
    private static final long[] values = new long[TUNABLES];
    private static long longest;
    private static long reserved;
    private static int priorityChanges = 1;

    static {
        int cpus = Runtime.getRuntime().availableProcessors();
        values[0] = 11;
        values[1] = 40;
        values[2] = 40;
        values[3] = cpus;
        values[4] = cpus;
    }

    static void registerNatives() {
    }

    static boolean isActive() {
        return true;
    }

    static void registerEvents(AsyncEvent start, AsyncEvent priority, AsyncEvent end, AsyncEvent block) {
        // Only start and end are ever fired here. The priority and block events stay silent.
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
            ((NotificationEmitter) gc).addNotificationListener((n, handback) -> {
                if (!n.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION))
                    return;
                long duration = GarbageCollectionNotificationInfo.from((CompositeData) n.getUserData())
                    .getGcInfo().getDuration();
                synchronized (FullyConcurrentGarbageCollectorNatives.class) {
                    longest = Math.max(longest, duration);
                    FullyConcurrentGarbageCollectorNatives.class.notifyAll();
                }
                start.fire();
                end.fire();
            }, null, null);
    }

    static int getParameterID(String name) {
        return NAMES.indexOf(name) + 1;
    }

    static synchronized boolean set(int id, long value) {
        if (id <= 0 || id > NAMES.size())
            return false;
        String name = NAMES.get(id - 1);
        if (name.startsWith("Longest"))
            longest = value;
        else if (id <= TUNABLES) {
            if (id <= 2 && values[id - 1] != value) {
                priorityChanges++;
                FullyConcurrentGarbageCollectorNatives.class.notifyAll();
            }
            values[id - 1] = value;
        } else
            return false;
        return true;
    }

    static synchronized long get(int id) {
        if (id <= 0 || id > NAMES.size())
            return 0;
        if (id <= TUNABLES)
            return values[id - 1];
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        long max = heap.getMax() < 0 ? heap.getCommitted() : heap.getMax();
        switch (NAMES.get(id - 1)) {
        case "TotalAllocations":
        case "RealtimeAllocations":
            return ((com.sun.management.ThreadMXBean) ManagementFactory.getThreadMXBean())
                .getTotalThreadAllocatedBytes();
        case "CurrentFreeBytes":
            return max - heap.getUsed();
        case "NonFragmentedBytes":
            return max - heap.getCommitted();
        case "FragmentedBytes":
            return heap.getCommitted() - heap.getUsed();
        case "TotalTimeBoosted":
        case "TotalTimeWithAllocationBlocked":
            return collectionTime();
        case "LongestTimeBoosted":
        case "LongestTimeWithAllocationBlocked":
            return longest;
        case "currentNormalPriority":
            return values[0];
        case "currentBoostedPriority":
            return values[1];
        default:
            return values[3];
        }
    }

    // Milliseconds the JDK's collectors have spent collecting.
    static long collectionTime() {
        long millis = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
            millis += Math.max(gc.getCollectionTime(), 0);
        return millis;
    }

    static int getCriticalPriority() {
        return (int) get(2);
    }

    static int getNormalPriority() {
        return (int) get(1);
    }

    static int getCurrentPriority() {
        return (int) get(1);
    }

    static int getMaxCPUs() {
        return (int) get(5);
    }

    static synchronized long getCriticalReservedBytes() {
        return reserved;
    }

    static synchronized void setCriticalReservedBytes(long bytes) {
        reserved = bytes;
    }

    static int getInvocationCount() {
        long count = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
            count += Math.max(gc.getCollectionCount(), 0);
        return (int) count;
    }

    static void startAsyncGC(int priority) {
        // The priority is ignored. System.gc only asks for a collection, which the JDK may skip.
        Thread t = new Thread(System::gc, "AsyncGC");
        t.setDaemon(true);
        t.start();
    }

    // Waits until the invocation count is greater than threshold, or until the absolute time (ms, ns).
    static void waitThreshold0(long threshold, long millis, int nanos) {
        long until = millis == -1 ? Long.MAX_VALUE : millis * 1000000 + nanos;
        synchronized (FullyConcurrentGarbageCollectorNatives.class) {
            while (getInvocationCount() <= threshold) {
                long left = until - System.currentTimeMillis() * 1000000;
                if (left <= 0)
                    return;
                try {
                    FullyConcurrentGarbageCollectorNatives.class.wait(Math.min(left / 1000000 + 1, 10));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // The count of priority changes, from 1: it returns once the count differs from value.
    static synchronized int waitPriorityChange0(int value) {
        while (priorityChanges == value)
            try {
                FullyConcurrentGarbageCollectorNatives.class.wait();
            } catch (InterruptedException e) {
            }
        return priorityChanges;
    }
}
