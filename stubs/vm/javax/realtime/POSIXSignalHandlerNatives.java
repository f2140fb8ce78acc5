/*
 * Stand-in for the real-time VM: POSIX signals through sun.misc.Signal. A signal number is the
 * platform's, or -1 for a name the platform lacks; a handled signal releases its handlers. Once
 * its last handler is removed, a signal gets back the handling it had before the first was added.
 */
package javax.realtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import sun.misc.Signal;
import sun.misc.SignalHandler;

final class POSIXSignalHandlerNatives {
    private static final Map<Integer, String> names = new HashMap<>();
    private static final Map<Integer, List<AsyncEventHandler>> handlers = new HashMap<>();
    private static final Map<Integer, SignalHandler> previous = new HashMap<>();

    static void registerNatives() {
    }

    static void initPOSIXSignalHandler() {
    }

    static synchronized int findSignal(String name) {
        try {
            int number = new Signal(name).getNumber();
            names.put(number, name);
            return number;
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    private static List<AsyncEventHandler> installed(int sig) {
        List<AsyncEventHandler> list = handlers.get(sig);
        if (list == null) {
            previous.put(sig, Signal.handle(new Signal(names.get(sig)), s -> {
                List<AsyncEventHandler> copy;
                synchronized (POSIXSignalHandlerNatives.class) {
                    copy = new ArrayList<>(handlers.get(s.getNumber()));
                }
                for (AsyncEventHandler h : copy)
                    AsyncEventHandlerNatives.release(h);
            }));
            handlers.put(sig, list = new ArrayList<>());
        }
        return list;
    }

    static synchronized void POSIXSignalAddHandler(int sig, AsyncEventHandler handler) {
        List<AsyncEventHandler> list = installed(sig);
        if (!list.contains(handler))
            list.add(handler);
    }

    static synchronized void POSIXSignalRemoveHandler(int sig, AsyncEventHandler handler) {
        List<AsyncEventHandler> list = handlers.get(sig);
        if (list != null)
            list.remove(handler);
        restoreIfUnhandled(sig);
    }

    private static void restoreIfUnhandled(int sig) {
        List<AsyncEventHandler> list = handlers.get(sig);
        if (list != null && list.isEmpty() && previous.containsKey(sig)) {
            Signal.handle(new Signal(names.get(sig)), previous.remove(sig));
            handlers.remove(sig);
        }
    }

    // KILL and STOP cannot be caught: a handler set for them is kept but never released.
    static synchronized void POSIXSignalSetHandler(int sig, AsyncEventHandler handler) {
        List<AsyncEventHandler> list;
        try {
            list = installed(sig);
        } catch (IllegalArgumentException e) {
            handlers.put(sig, list = new ArrayList<>());
        }
        list.clear();
        if (handler != null)
            list.add(handler);
        restoreIfUnhandled(sig);
    }
}
