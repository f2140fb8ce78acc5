/*
 * Stand-in for the real-time VM: malloc and free, zeroed memory from sun.misc.Unsafe.
 */
package com.sun.rtsjx;

import static javax.realtime.RawMemoryAccessNatives.UNSAFE;

final class MallocMapperNatives {
    /**
     * Unlike C malloc, which leaves new memory uninitialised, this zeroes it.
     */
    static long malloc0(long size) {
        try {
            long address = UNSAFE.allocateMemory(Math.max(size, 1));
            UNSAFE.setMemory(address, Math.max(size, 1), (byte) 0);
            return address;
        } catch (OutOfMemoryError e) {
            return -1;
        }
    }

    static void free0(long address) {
        UNSAFE.freeMemory(address);
    }
}
