/*
 * Stand-in for the real-time VM: the natives of AperiodicParameters (see ReleaseParametersNatives).
 */
package javax.realtime;

final class AperiodicParametersNatives {
    static void registerNatives() {
    }

    static void initAperiodicParameters(AperiodicParameters p) {
        p._info = ReleaseParametersNatives.newHandle();
    }
}
