/*
 * Stand-in for the real-time VM: the collector's CPU time is the JDK collectors' total collection
 * time; a reset starts the longest-collection statistics anew.
 */
package com.sun.rtsjx;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

final class RealtimeMemoryManagerImplNatives {
    static void registerNatives() {
    }

    static long getCurrentCPUTime0() {
        long millis = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
            millis += Math.max(gc.getCollectionTime(), 0);
        return millis * 1000000;
    }

    static void reset0() {
        FullyConcurrentGarbageCollectorNatives.set(FullyConcurrentGarbageCollectorNatives.getParameterID("LongestTimeBoosted"), 0);
    }
}
