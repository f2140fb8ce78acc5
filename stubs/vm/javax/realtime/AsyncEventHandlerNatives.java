/*
 * Stand-in for the real-time VM: the servers of async event handlers. Releasing a handler adds one
 * to its pending fire count and, unless a server already serves it, gives it to a server: a
 * RealtimeThread of the stand-in that calls run1() in the handler's memory area until
 * setupReleaseEnv() finds no pending fire. The pool grows while no server is idle; a bound handler
 * has a server of its own. Priorities are recorded, not enforced. A handler with SporadicParameters
 * is released at most once per minimum interarrival: an early release is dropped (ignore), deferred
 * to one interarrival after the previous release (save; replace keeps only the latest deferred
 * one), or refused with MITViolationException (except).
 */
package javax.realtime;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.Collections;
import java.util.Map;
import java.time.Instant;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class AsyncEventHandlerNatives {
    static final class State {
        int pending;
        boolean serving;
        boolean daemon;
        Server bound;
        long released = Long.MIN_VALUE;
        boolean deferred;
    }

    static final class Server extends RealtimeThread {
        final LinkedBlockingQueue<AsyncEventHandler> queue;
        volatile AsyncEventHandler serving;

        Server(LinkedBlockingQueue<AsyncEventHandler> queue, String name, boolean daemon) {
            super(null, null, null, ImmortalMemory.instance(), null, null);
            this.queue = queue;
            setName(name);
            setDaemon(daemon);
        }

        // Only servers of the pool count as its idle servers; a bound one serves its handler alone.
        public void run() {
            int pooled = queue == pool ? 1 : 0;
            while (true) {
                AsyncEventHandler h;
                try {
                    synchronized (AsyncEventHandlerNatives.class) {
                        idle += pooled;
                    }
                    h = queue.take();
                } catch (InterruptedException e) {
                    continue;
                } finally {
                    synchronized (AsyncEventHandlerNatives.class) {
                        idle -= pooled;
                    }
                }
                serving = h;
                try {
                    MemoryAreaNatives.runIn(h.getMemoryArea(), h.noheap, h::run1);
                } finally {
                    serving = null;
                }
            }
        }
    }

    private static final Map<AsyncEventHandler, State> states = Collections.synchronizedMap(new WeakHashMap<>());
    private static final VarHandle CHANDLER;
    private static LinkedBlockingQueue<AsyncEventHandler> pool;
    private static int idle, servers;
    private static ScheduledThreadPoolExecutor later;

    static {
        try {
            CHANDLER = MethodHandles.privateLookupIn(AsyncEventHandler.class, MethodHandles.lookup())
                .findVarHandle(AsyncEventHandler.class, "_chandler", long.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static State state(AsyncEventHandler h) {
        return states.computeIfAbsent(h, k -> new State());
    }

    static void registerNatives() {
    }

    static void initAsyncServerPool() {
        pool = new LinkedBlockingQueue<>();
    }

    static void init0(AsyncEventHandler h) {
        CHANDLER.set(h, ReleaseParametersNatives.newHandle());
        state(h);
    }

    // The one path by which fire(), timers, collector events and signals release a handler.
    public static void release(AsyncEventHandler h) {
        State s = state(h);
        ReleaseParameters rp = h.getReleaseParameters();
        long delay = rp instanceof SporadicParameters ? admit(s, (SporadicParameters) rp) : 0;
        if (delay == 0)
            serve(h, s);
        else if (delay > 0)
            synchronized (AsyncEventHandlerNatives.class) {
                if (later == null) {
                    later = new ScheduledThreadPoolExecutor(1, r -> {
                        Thread t = new Thread(r, "SporadicReleases");
                        t.setDaemon(true);
                        return t;
                    });
                }
                later.schedule(() -> {
                    synchronized (s) {
                        s.deferred = false;
                    }
                    serve(h, s);
                }, delay, TimeUnit.NANOSECONDS);
            }
    }

    // Nanoseconds until the release may come (0: now), or -1 when it is dropped.
    static long admit(State s, SporadicParameters sp) {
        long now = ClockNatives.nanos(Instant.now());
        synchronized (s) {
            long next = s.released == Long.MIN_VALUE ? now
                : s.released + RealtimeThreadNatives.nanos(sp.getMinimumInterarrival());
            if (next <= now) {
                s.released = now;
                return 0;
            }
            switch (sp.getMitViolationBehavior()) {
            case SporadicParameters.mitViolationExcept:
                throw new MITViolationException();
            case SporadicParameters.mitViolationIgnore:
                return -1;
            case SporadicParameters.mitViolationReplace:
                if (s.deferred)
                    return -1;
            default:
                s.released = next;
                s.deferred = true;
                return next - now;
            }
        }
    }

    static void serve(AsyncEventHandler h, State s) {
        synchronized (s) {
            s.pending++;
            if (s.serving)
                return;
            s.serving = true;
        }
        if (s.bound != null) {
            s.bound.queue.add(h);
            return;
        }
        synchronized (AsyncEventHandlerNatives.class) {
            pool.add(h);
            if (idle == 0)
                new Server(pool, "AsyncServer-" + servers++, true).start();
        }
    }

    static boolean setupReleaseEnv(AsyncEventHandler h) {
        State s = state(h);
        synchronized (s) {
            if (s.pending > 0) {
                s.pending--;
                return true;
            }
            s.serving = false;
            return false;
        }
    }

    static void bindHandler(AsyncEventHandler h) {
        State s = state(h);
        synchronized (s) {
            if (s.bound != null)
                return;
            s.bound = new Server(new LinkedBlockingQueue<>(), "BoundAsyncServer-" + CHANDLER.get(h), s.daemon);
        }
        s.bound.start();
    }

    static int getPendingFireCount(AsyncEventHandler h) {
        State s = state(h);
        synchronized (s) {
            return s.pending;
        }
    }

    static int getAndClearPendingFireCount(AsyncEventHandler h) {
        State s = state(h);
        synchronized (s) {
            int old = s.pending;
            s.pending = 0;
            return old;
        }
    }

    static int getAndDecrementPendingFireCount(AsyncEventHandler h) {
        State s = state(h);
        synchronized (s) {
            int old = s.pending;
            if (old > 0)
                s.pending--;
            return old;
        }
    }

    static int getAndIncrementPendingFireCount(AsyncEventHandler h) {
        State s = state(h);
        synchronized (s) {
            return s.pending++;
        }
    }

    static void setDaemon0(AsyncEventHandler h, boolean yes) {
        state(h).daemon = yes;
    }

    /**
     * The size is ignored in this stub. The pending count has no bound, so a full arrival queue
     * never triggers the overflow behavior that RTSJ applies.
     */
    static void setArrivalQueueSize(AsyncEventHandler h, int size) {
    }

    static void setReleaseParameters0(AsyncEventHandler h, long info) {
    }

    static void setSchedulingParameters0(AsyncEventHandler h, long info) {
    }

    static void setProcessingGroupParameters0(AsyncEventHandler h, long info) {
    }

    static void setMemoryParameters0(AsyncEventHandler h, long info) {
    }

    static void printWarning0() {
        System.err.println("AsyncEventHandler: its memory area is a scope other than the current area");
    }
}
