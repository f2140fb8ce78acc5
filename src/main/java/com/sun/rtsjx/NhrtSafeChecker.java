/*
 * Throws NotNhrtSafeError when the calling thread's current memory area is the heap.
 */
package com.sun.rtsjx;

import javax.realtime.HeapMemory;
import javax.realtime.RealtimeThread;

public class NhrtSafeChecker {
    static public void check() {
        if(RealtimeThread.getCurrentMemoryArea() == HeapMemory.instance())
            throw new NotNhrtSafeError();
    }
}
