/*
 * Stand-in for the real-time VM: Linux's PROT_ and MAP_ values (Linux has no MAP_ALIGN: it takes a
 * bit that Linux leaves unused), and a table of descriptors for the files a request maps.
 */
package com.sun.rtsjx;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

final class PhysicalMemoryRequestNatives {
    private static final Map<Integer, RandomAccessFile> files = new HashMap<>();
    private static int next = 3;

    static void registerNatives() {
    }

    static int PROTREAD() { return 0x1; }
    static int PROTWRITE() { return 0x2; }
    static int PROTEXEC() { return 0x4; }
    static int PROTNONE() { return 0x0; }
    static int MAPSHARED() { return 0x1; }
    static int MAPPRIVATE() { return 0x2; }
    static int MAPFIXED() { return 0x10; }
    static int MAPANON() { return 0x20; }
    static int MAPALIGN() { return 0x200; }
    static int MAPNORESERVE() { return 0x4000; }

    static synchronized int get_fildes_for_file0(PhysicalMemoryRequest request, String path) {
        try {
            files.put(next, new RandomAccessFile(path, "r"));
            // Descriptors are never reused, unlike POSIX open, which returns the lowest free one.
            return next++;
        } catch (IOException e) {
            return -1;
        }
    }

    static synchronized void close_fildes0(PhysicalMemoryRequest request, int fildes) {
        RandomAccessFile f = files.remove(fildes);
        try {
            if (f != null)
                f.close();
        } catch (IOException e) {
        }
    }

    static synchronized RandomAccessFile file(int fildes) {
        return files.get(fildes);
    }
}
