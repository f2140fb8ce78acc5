/*
 * Stand-in for the real-time VM: the interval of a periodic timer (see TimerNatives).
 */
package javax.realtime;

final class PeriodicTimerNatives {
    static void registerTimerNatives() {
    }

    static void setInterval0(PeriodicTimer t, long millis, int nanos) {
        TimerNatives.setInterval(t, millis, nanos);
    }
}
