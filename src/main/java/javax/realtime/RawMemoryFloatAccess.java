/*
 * Reads and writes float and double values, singly or as array ranges, in a raw memory region
 * described by the inherited request and vbase. Every accessor follows the same sequence: take a
 * use count, check offset, length, array bounds and read or write permission, then either delegate
 * to the request's RawMemoryAccessImpl accessor when one exists or fall back to a static native
 * method. The use count is released in a finally block, so it is dropped on normal return and on
 * every exception thrown after it was taken.
 */
package javax.realtime;

import com.sun.rtsjx.RawMemoryAccessImpl;

public class RawMemoryFloatAccess extends RawMemoryAccess {

    /**
     * Both constructors leave all region setup to RawMemoryAccess; this class adds no fields of
     * its own.
     */
    public RawMemoryFloatAccess(Object type, long size) {
        super(type, size);
    }

    public RawMemoryFloatAccess(Object type, long base, long size) {
        super(type, base, size);
    }

    /**
     * All 8 bytes must lie inside the region: with requested_size 16, offset 8 succeeds (8+8=16),
     * offset 9 throws SizeOutOfBoundsException (17>16), and offset 16 throws
     * OffsetOutOfBoundsException first.
     */
    public double getDouble(long offset) {
        // A false result from incUseCount stops access with SizeOutOfBoundsException; decUseCount
        // is not called then, because the try block has not begun.
        if (!incUseCount()) {
            throw new SizeOutOfBoundsException();
        }
        try {
            if (offset < 0 || offset >= request.requested_size) throw new OffsetOutOfBoundsException();
            // A zero vbase is also reported as a size failure, so a region without a base address
            // is rejected before any read.
            if (vbase == 0L || (offset + 8) > request.requested_size) throw new SizeOutOfBoundsException();
            if (! request.get_readable()) throw new SecurityException();
            // When present, the accessor replaces the native path entirely; getDouble0 runs only
            // when it is null.
            RawMemoryAccessImpl accessor = request.get_accessor();
            if (accessor != null) return accessor.getDouble(vbase, offset);
            return getDouble0(vbase, offset);
        } finally {
            decUseCount();
        }
    }

    /**
     * The byte length is number shifted left by 3, i.e. number*8: reading 2 doubles at offset 0
     * needs a requested_size of at least 16. The checks run in this order, so a negative number
     * gives a negative byte length, passes the size check and is then rejected with
     * IllegalArgumentException.
     */
    public void getDoubles(long offset, double[] doubles, int low, int number) {
        if (!incUseCount()) {
            throw new SizeOutOfBoundsException();
        }
        try {
            if (offset < 0 || offset >= request.requested_size) throw new OffsetOutOfBoundsException();
            if (vbase == 0L || (offset + (number << 3)) > request.requested_size) throw new SizeOutOfBoundsException();
            if (number < 0) throw new IllegalArgumentException();
            // Checks the array range low to low+number-1 against its length; with low of 0 or
            // more, a null array raises NullPointerException here.
            if (low < 0 || low + number > doubles.length) throw new ArrayIndexOutOfBoundsException();
            if (! request.get_readable()) throw new SecurityException();
            RawMemoryAccessImpl accessor = request.get_accessor();
            if (accessor != null) accessor.getDoubles(vbase, offset, doubles, low, number);
            else getDoubles0(vbase, offset, doubles, low, number);
        } finally {
            decUseCount();
        }
    }

    /**
     * Same checks as getDouble with a 4-byte width: with requested_size 16, offset 12 is the last
     * valid start.
     */
    public float getFloat(long offset) {
        if (!incUseCount()) {
            throw new SizeOutOfBoundsException();
        }
        try {
            if (offset < 0 || offset >= request.requested_size) throw new OffsetOutOfBoundsException();
            if (vbase == 0L || (offset + 4) > request.requested_size) throw new SizeOutOfBoundsException();
            if (! request.get_readable()) throw new SecurityException();
            RawMemoryAccessImpl accessor = request.get_accessor();
            if (accessor != null) return accessor.getFloat(vbase, offset);
            return getFloat0(vbase, offset);
        } finally {
            decUseCount();
        }
    }

    /**
     * number << 2 gives the byte length, so 3 floats at offset 4 need a requested_size of at least
     * 16.
     */
    public void getFloats(long offset, float[] floats, int low, int number) {
        if (!incUseCount()) {
            throw new SizeOutOfBoundsException();
        }
        try {
            if (offset < 0 || offset >= request.requested_size) throw new OffsetOutOfBoundsException();
            if (vbase == 0L || (offset + (number << 2)) > request.requested_size) throw new SizeOutOfBoundsException();
            if (number < 0) throw new IllegalArgumentException();
            if (low < 0 || low + number > floats.length) throw new ArrayIndexOutOfBoundsException();
            if (! request.get_readable()) throw new SecurityException();
            RawMemoryAccessImpl accessor = request.get_accessor();
            if (accessor != null) accessor.getFloats(vbase, offset, floats, low, number);
            else getFloats0(vbase, offset, floats, low, number);
        } finally {
            decUseCount();
        }
    }

    /**
     * Writes differ from reads only in asking get_writable instead of get_readable, so the two
     * permissions are checked independently.
     */
    public void setDouble(long offset, double value) {
        if (!incUseCount()) {
            throw new SizeOutOfBoundsException();
        }
        try {
            if (offset < 0 || offset >= request.requested_size) throw new OffsetOutOfBoundsException();
            if (vbase == 0L || (offset + 8) > request.requested_size) throw new SizeOutOfBoundsException();
            if (! request.get_writable()) throw new SecurityException();
            RawMemoryAccessImpl accessor = request.get_accessor();
            if (accessor != null) accessor.setDouble(vbase, offset, value);
            else setDouble0(vbase, offset, value);
        } finally {
            decUseCount();
        }
    }

    /**
     * Copies doubles[low..low+number-1] into the region starting at offset, after the same range,
     * argument and array checks as getDoubles.
     */
    public void setDoubles(long offset, double[] doubles, int low, int number) {
        if (!incUseCount()) {
            throw new SizeOutOfBoundsException();
        }
        try {
            if (offset < 0 || offset >= request.requested_size) throw new OffsetOutOfBoundsException();
            if (vbase == 0L || (offset + (number << 3)) > request.requested_size) throw new SizeOutOfBoundsException();
            if (number < 0) throw new IllegalArgumentException();
            if (low < 0 || low + number > doubles.length) throw new ArrayIndexOutOfBoundsException();
            if (! request.get_writable()) throw new SecurityException();
            RawMemoryAccessImpl accessor = request.get_accessor();
            if (accessor != null) accessor.setDoubles(vbase, offset, doubles, low, number);
            else setDoubles0(vbase, offset, doubles, low, number);
        } finally {
            decUseCount();
        }
    }

    /**
     * Stores 4 bytes at offset, with the same bounds as getFloat and a writable check.
     */
    public void setFloat(long offset, float value) {
        if (!incUseCount()) {
            throw new SizeOutOfBoundsException();
        }
        try {
            if (offset < 0 || offset >= request.requested_size) throw new OffsetOutOfBoundsException();
            if (vbase == 0L || (offset + 4) > request.requested_size) throw new SizeOutOfBoundsException();
            if (! request.get_writable()) throw new SecurityException();
            RawMemoryAccessImpl accessor = request.get_accessor();
            if (accessor != null) accessor.setFloat(vbase, offset, value);
            else setFloat0(vbase, offset, value);
        } finally {
            decUseCount();
        }
    }

    /**
     * Copies floats[low..low+number-1] into the region after the checks used by getFloats.
     */
    public void setFloats(long offset, float[] floats, int low, int number) {
        if (!incUseCount()) {
            throw new SizeOutOfBoundsException();
        }
        try {
            if (offset < 0 || offset >= request.requested_size) throw new OffsetOutOfBoundsException();
            if (vbase == 0L || (offset + (number << 2)) > request.requested_size) throw new SizeOutOfBoundsException();
            if (number < 0) throw new IllegalArgumentException();
            if (low < 0 || low + number > floats.length) throw new ArrayIndexOutOfBoundsException();
            if (! request.get_writable()) throw new SecurityException();
            RawMemoryAccessImpl accessor = request.get_accessor();
            if (accessor != null) accessor.setFloats(vbase, offset, floats, low, number);
            else setFloats0(vbase, offset, floats, low, number);
        } finally {
            decUseCount();
        }
    }

    /**
     * The public methods above check offset, length and permission before reaching any of these
     * natives.
     */
    private static native void registerNatives();
    static native float getFloat0(long vbase, long offset);
    static native void getFloats0(long vbase, long offset, float[] ary, int low, int number);
    static native double getDouble0(long vbase, long offset);
    static native void getDoubles0(long vbase, long offset, double[] ary, int low, int number);
    static native void setFloat0(long vbase, long offset, float value);
    static native void setFloats0(long vbase, long offset, float[] ary, int low, int number);
    static native void setDouble0(long vbase, long offset, double value);
    static native void setDoubles0(long vbase, long offset, double[] ary, int low, int number);

    static {
        // Runs once at class initialization, before any native accessor can be invoked.
        registerNatives();    }
}
