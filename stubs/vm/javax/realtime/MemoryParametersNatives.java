/*
 * Stand-in for the real-time VM: the natives of MemoryParameters (see ReleaseParametersNatives).
 */
package javax.realtime;

final class MemoryParametersNatives {
    static void registerNatives() {
    }

    static void initMemoryParameters(MemoryParameters p) {
        p._info = ReleaseParametersNatives.newHandle();
    }
}
