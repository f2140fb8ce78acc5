/*
 * Stand-in for the real-time VM: the natives of RealtimeSystem; the byte order is the platform's.
 */
package javax.realtime;

import java.nio.ByteOrder;

final class RealtimeSystemNatives {
    static void registerNatives() {
    }

    static boolean isBigEndian() {
        return ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    }
}
