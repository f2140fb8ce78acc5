/*
 * Stand-in for the real-time VM: mmap gives fresh zeroed memory aligned to the page size, with a
 * file descriptor's contents copied in from the offset. An address inside memory that an earlier mmap0 reserved is honoured;
 * any other address hint is ignored, as mmap may. munmap frees a whole mapping.
 */
package com.sun.rtsjx;

import static javax.realtime.RawMemoryAccessNatives.UNSAFE;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.TreeMap;
import java.util.Map;

final class MmapMapperNatives {
    private static final TreeMap<Long, Long> mappings = new TreeMap<>();
    private static final Map<Long, Long> blocks = new java.util.HashMap<>();

    /**
     * prot and flags are ignored. Memory is always writable, and writes never reach the file, even
     * with MAP_SHARED.
     */
    static synchronized long mmap0(long start, long len, int prot, int flags, int fildes, int off) {
        if (len <= 0)
            return -1;
        long address;
        Map.Entry<Long, Long> below = start == 0 ? null : mappings.floorEntry(start);
        if (below != null && start + len <= below.getKey() + below.getValue())
            address = start;
        else {
            long page = UNSAFE.pageSize(), block;
            try {
                block = UNSAFE.allocateMemory(len + page);
            } catch (OutOfMemoryError e) {
                return -1;
            }
            address = (block + page - 1) & -page;
            mappings.put(address, len);
            blocks.put(address, block);
        }
        UNSAFE.setMemory(address, len, (byte) 0);
        RandomAccessFile file = PhysicalMemoryRequestNatives.file(fildes);
        if (file != null) {
            byte[] data = new byte[(int) Math.min(len, Integer.MAX_VALUE)];
            try {
                file.seek(off);
                int n = 0, r;
                while (n < data.length && (r = file.read(data, n, data.length - n)) > 0)
                    n += r;
                UNSAFE.copyMemory(data, UNSAFE.arrayBaseOffset(byte[].class), null, address, n);
            } catch (IOException e) {
                return -1;
            }
        }
        return address;
    }

    static synchronized void munmap0(long start, long len) {
        if (mappings.remove(start) != null)
            UNSAFE.freeMemory(blocks.remove(start));
    }
}
