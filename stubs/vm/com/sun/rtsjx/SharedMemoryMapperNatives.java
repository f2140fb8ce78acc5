/*
 * Stand-in for the real-time VM: System V shared memory within this process. Segments are kept by
 * key (-1: a new private segment each time); attaching a segment gives its one zeroed memory, so
 * every attachment sees the others' writes.
 */
package com.sun.rtsjx;

import static javax.realtime.RawMemoryAccessNatives.UNSAFE;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SharedMemoryMapperNatives {
    private static final Map<Long, Integer> keys = new HashMap<>();
    private static final List<long[]> segments = new ArrayList<>();

    /**
     * flags are ignored, so IPC_CREAT and IPC_EXCL change nothing, unlike shmget.
     */
    static synchronized int shmget0(long key, long size, int flags) {
        Integer id = key == -1 ? null : keys.get(key);
        if (id != null)
            return size <= segments.get(id)[1] ? id : -1;
        long address;
        try {
            address = UNSAFE.allocateMemory(Math.max(size, 1));
        } catch (OutOfMemoryError e) {
            return -1;
        }
        UNSAFE.setMemory(address, Math.max(size, 1), (byte) 0);
        segments.add(new long[] {address, size});
        if (key != -1)
            keys.put(key, segments.size() - 1);
        return segments.size() - 1;
    }

    static synchronized long shmat0(int id, long address, int flags) {
        return id >= 0 && id < segments.size() ? segments.get(id)[0] : -1;
    }

    // A segment outlives its attachments, as System V segments do until removed.
    static void shmdt0(long address) {
    }
}
