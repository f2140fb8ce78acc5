/*
 * Stand-in for the real-time VM: the natives of PeriodicParameters (see ReleaseParametersNatives).
 */
package javax.realtime;

final class PeriodicParametersNatives {
    static void registerNatives() {
    }

    static void initPeriodicParameters(PeriodicParameters p) {
        p._info = ReleaseParametersNatives.newHandle();
    }

    static void setPeriod0(PeriodicParameters p, long millis, int nanos) {
    }

    static void setStart0(PeriodicParameters p, long millis, int nanos, boolean isRelTime) {
    }
}
