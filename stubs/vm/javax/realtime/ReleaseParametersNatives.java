/*
 * Stand-in for the real-time VM: the natives of ReleaseParameters, and the non-zero handles (_info)
 * that the parameter objects' init natives hand out. The stand-in keeps no copy of the values:
 * it reads the Java objects themselves when it needs one.
 */
package javax.realtime;

import java.util.concurrent.atomic.AtomicLong;

public final class ReleaseParametersNatives {
    private static final AtomicLong handles = new AtomicLong();

    public static long newHandle() {
        return handles.incrementAndGet();
    }

    static void registerNatives() {
    }

    static void initReleaseParametersClass() {
    }

    static void setCost0(ReleaseParameters p, long m, int n) {
    }

    static void setDeadline0(ReleaseParameters p, long m, int n) {
    }

    static void setOverrunHandler0(ReleaseParameters p, AsyncEventHandler h) {
    }

    static void setDeadlineMissHandler0(ReleaseParameters p, AsyncEventHandler h) {
    }
}
