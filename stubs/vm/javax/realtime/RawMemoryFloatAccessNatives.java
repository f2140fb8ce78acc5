/*
 * Stand-in for the real-time VM: floats and doubles in raw memory (see RawMemoryAccessNatives).
 */
package javax.realtime;

import static javax.realtime.RawMemoryAccessNatives.UNSAFE;
import static javax.realtime.RawMemoryAccessNatives.copy;

final class RawMemoryFloatAccessNatives {
    static void registerNatives() {
    }

    static float getFloat0(long base, long offset) {
        return UNSAFE.getFloat(base + offset);
    }

    static void setFloat0(long base, long offset, float value) {
        UNSAFE.putFloat(base + offset, value);
    }

    static void getFloats0(long base, long offset, float[] ary, int low, int number) {
        copy(base + offset, ary, low, number, 4, true);
    }

    static void setFloats0(long base, long offset, float[] ary, int low, int number) {
        copy(base + offset, ary, low, number, 4, false);
    }

    static double getDouble0(long base, long offset) {
        return UNSAFE.getDouble(base + offset);
    }

    static void setDouble0(long base, long offset, double value) {
        UNSAFE.putDouble(base + offset, value);
    }

    static void getDoubles0(long base, long offset, double[] ary, int low, int number) {
        copy(base + offset, ary, low, number, 8, true);
    }

    static void setDoubles0(long base, long offset, double[] ary, int low, int number) {
        copy(base + offset, ary, low, number, 8, false);
    }
}
