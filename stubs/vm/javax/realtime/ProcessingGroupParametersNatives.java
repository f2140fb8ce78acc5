/*
 * Stand-in for the real-time VM: the natives of ProcessingGroupParameters (see
 * ReleaseParametersNatives).
 */
package javax.realtime;

final class ProcessingGroupParametersNatives {
    static void registerNatives() {
    }

    static void initProcessingGroupParameters(ProcessingGroupParameters p) {
        p._info = ReleaseParametersNatives.newHandle();
    }

    static void setPeriod0(ProcessingGroupParameters p, long millis, int nanos) {
    }

    static void setStart0(ProcessingGroupParameters p, long millis, int nanos, boolean abs) {
    }

    static void setCost0(ProcessingGroupParameters p, long millis, int nanos) {
    }

    static void setDeadline0(ProcessingGroupParameters p, long millis, int nanos) {
    }

    static void setOverrunHandler0(ProcessingGroupParameters p, AsyncEventHandler h) {
    }

    static void setDeadlineMissHandler0(ProcessingGroupParameters p, AsyncEventHandler h) {
    }
}
