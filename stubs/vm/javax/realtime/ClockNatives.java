/*
 * Stand-in for the real-time VM: the realtime clock, read from the system clock at nanosecond
 * precision; its resolution is the smallest step the system clock is seen to take.
 */
package javax.realtime;

import java.time.Instant;

final class ClockNatives {
    private static long tick;

    static void registerNatives() {
    }

    static void fillTime(AbsoluteTime time) {
        Instant now = Instant.now();
        time.milliseconds = now.toEpochMilli();
        time.nanoseconds = now.getNano() % 1000000;
    }

    static synchronized void fillResolution(RelativeTime resolution) {
        if (tick == 0) {
            long least = Long.MAX_VALUE;
            for (int i = 0; i < 1000; i++) {
                long a = nanos(Instant.now()), b;
                while ((b = nanos(Instant.now())) == a)
                    ;
                least = Math.min(least, b - a);
            }
            tick = least;
        }
        resolution.set(tick / 1000000, (int) (tick % 1000000));
    }

    static long nanos(Instant t) {
        return t.getEpochSecond() * 1000000000L + t.getNano();
    }

    // Nanoseconds from now to the absolute time (millis, nanos) of the realtime clock.
    static long until(long millis, int nanos) {
        if (millis > Long.MAX_VALUE / 1000000 - 1)
            return Long.MAX_VALUE;
        return millis * 1000000 + nanos - nanos(Instant.now());
    }
}
