/*
 * Stand-in for the real-time VM: the natives of PriorityParameters (see ReleaseParametersNatives).
 * Priorities are recorded in the Java objects, not enforced.
 */
package javax.realtime;

final class PriorityParametersNatives {
    static void registerNatives() {
    }

    static void initPriorityParameters(PriorityParameters p, int priority) {
        p._info = ReleaseParametersNatives.newHandle();
    }

    static void setPriority0(PriorityParameters p, int priority) {
    }
}
