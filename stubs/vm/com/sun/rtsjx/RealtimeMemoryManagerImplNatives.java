/*
 * Stand-in for the real-time VM: the collector's CPU time is the JDK collectors' total collection
 * time; a reset starts the longest-collection statistics anew.
 */
package com.sun.rtsjx;

final class RealtimeMemoryManagerImplNatives {
    static void registerNatives() {
    }

    static long getCurrentCPUTime0() {
        return FullyConcurrentGarbageCollectorNatives.collectionTime() * 1000000;
    }

    static void reset0() {
        FullyConcurrentGarbageCollectorNatives.set(FullyConcurrentGarbageCollectorNatives.getParameterID("LongestTimeBoosted"), 0);
    }
}
