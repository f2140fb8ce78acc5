/*
 * Stand-in for the real-time VM: raw memory at real addresses, read and written through
 * sun.misc.Unsafe in the platform's byte order, and the use count that keeps a region mapped while
 * an access is in progress (-1: unmapped).
 */
package javax.realtime;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import sun.misc.Unsafe;

public final class RawMemoryAccessNatives {
    public static final Unsafe UNSAFE;
    private static final VarHandle USE_COUNT;

    static {
        try {
            Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
            USE_COUNT = MethodHandles.privateLookupIn(RawMemoryAccess.class, MethodHandles.lookup())
                .findVarHandle(RawMemoryAccess.class, "useCount", int.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void registerNatives() {
    }

    static boolean incUseCount(RawMemoryAccess r) {
        for (;;) {
            int c = (int) USE_COUNT.getVolatile(r);
            if (c < 0)
                return false;
            if (USE_COUNT.compareAndSet(r, c, c + 1))
                return true;
        }
    }

    static void decUseCount(RawMemoryAccess r) {
        USE_COUNT.getAndAdd(r, -1);
    }

    // Only while no access is in progress.
    static boolean tryMarkUnmapped(RawMemoryAccess r) {
        return USE_COUNT.compareAndSet(r, 0, -1);
    }

    // Copies count elements of scale bytes between memory and an array.
    static void copy(long address, Object array, int offset, int count, int scale, boolean toArray) {
        long at = UNSAFE.arrayBaseOffset(array.getClass()) + (long) offset * scale;
        if (toArray)
            UNSAFE.copyMemory(null, address, array, at, (long) count * scale);
        else
            UNSAFE.copyMemory(array, at, null, address, (long) count * scale);
    }

    static byte getByte0(long base, long offset) {
        return UNSAFE.getByte(base + offset);
    }

    static void setByte0(long base, long offset, byte val) {
        UNSAFE.putByte(base + offset, val);
    }

    static void getBytes0(long base, long index, byte[] buf, int offset, int number) {
        copy(base + index, buf, offset, number, 1, true);
    }

    static void setBytes0(long base, long index, byte[] buf, int offset, int number) {
        copy(base + index, buf, offset, number, 1, false);
    }

    static short getShort0(long base, long offset) {
        return UNSAFE.getShort(base + offset);
    }

    static void setShort0(long base, long offset, short val) {
        UNSAFE.putShort(base + offset, val);
    }

    static void getShorts0(long base, long index, short[] buf, int offset, int number) {
        copy(base + index, buf, offset, number, 2, true);
    }

    static void setShorts0(long base, long index, short[] buf, int offset, int number) {
        copy(base + index, buf, offset, number, 2, false);
    }

    static int getInt0(long base, long offset) {
        return UNSAFE.getInt(base + offset);
    }

    static void setInt0(long base, long offset, int val) {
        UNSAFE.putInt(base + offset, val);
    }

    static void getInts0(long base, long index, int[] buf, int offset, int number) {
        copy(base + index, buf, offset, number, 4, true);
    }

    static void setInts0(long base, long index, int[] buf, int offset, int number) {
        copy(base + index, buf, offset, number, 4, false);
    }

    static long getLong0(long base, long offset) {
        return UNSAFE.getLong(base + offset);
    }

    static void setLong0(long base, long offset, long val) {
        UNSAFE.putLong(base + offset, val);
    }

    static void getLongs0(long base, long index, long[] buf, int offset, int number) {
        copy(base + index, buf, offset, number, 8, true);
    }

    static void setLongs0(long base, long index, long[] buf, int offset, int number) {
        copy(base + index, buf, offset, number, 8, false);
    }
}
