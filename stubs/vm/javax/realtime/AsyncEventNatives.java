/*
 * Stand-in for the real-time VM: an event's release of a handler goes to the handler servers.
 */
package javax.realtime;

final class AsyncEventNatives {
    static void registerNatives() {
    }

    static void release0(AsyncEventHandler handler) {
        AsyncEventHandlerNatives.release(handler);
    }
}
