/*
 * Stand-in for the real-time VM: NoHeapRealtimeThread needs nothing of the VM beyond what
 * RealtimeThread does; no-heap isolation is not enforced.
 */
package javax.realtime;

final class NoHeapRealtimeThreadNatives {
    static void registerNatives1() {
    }
}
