/*
 * Stand-in for the real-time VM: the highest application priority, a setting of the stand-in
 * (system property MaxAppRTPriority, default 98).
 */
package javax.realtime;

final class PrioritySchedulerNatives {
    static void registerNatives() {
    }

    static int getMaxAppRTPriority() {
        return Integer.getInteger("MaxAppRTPriority", 98);
    }
}
