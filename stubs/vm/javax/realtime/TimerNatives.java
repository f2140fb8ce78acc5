/*
 * Stand-in for the real-time VM: timers, run by one daemon scheduler thread. A one-shot timer fires
 * at its time (a relative time counts from start), a periodic one every interval after that.
 * A firing releases the timer's handlers through AsyncEvent.release(); a disabled timer keeps time
 * but releases nothing.
 */
package javax.realtime;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TimerNatives {
    static final class State {
        boolean periodic;
        boolean running;
        boolean enabled = true;
        long millis;
        int nanos;
        boolean absolute;
        long interval;
        long fireAt;
        ScheduledFuture<?> task;
    }

    private static final Map<Timer, State> states = Collections.synchronizedMap(new WeakHashMap<>());
    private static ScheduledThreadPoolExecutor scheduler;

    static void registerTimerNatives() {
    }

    static void initTimerClass() {
        scheduler = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "TimerThread");
            t.setDaemon(true);
            return t;
        });
    }

    static State state(Timer t) {
        return states.get(t);
    }

    static void initTimer(Timer t, boolean isPeriodic) {
        State s = new State();
        s.periodic = isPeriodic;
        states.put(t, s);
    }

    static void reschedule0(Timer t, long millis, int nanos, boolean isAbsolute) {
        State s = state(t);
        synchronized (s) {
            s.millis = millis;
            s.nanos = nanos;
            s.absolute = isAbsolute;
            if (s.running)
                arm(t, s);
        }
    }

    static void start0(Timer t, boolean asyncRegistration) {
        State s = state(t);
        synchronized (s) {
            s.running = true;
            arm(t, s);
        }
    }

    private static void arm(Timer t, State s) {
        if (s.task != null)
            s.task.cancel(false);
        long now = ClockNatives.nanos(Instant.now());
        s.fireAt = s.absolute ? s.millis * 1000000 + s.nanos : now + s.millis * 1000000 + s.nanos;
        schedule(t, s, s.fireAt - now);
    }

    private static void schedule(Timer t, State s, long delay) {
        s.task = scheduler.schedule(() -> fire(t, s), Math.max(0, delay), TimeUnit.NANOSECONDS);
    }

    private static void fire(Timer t, State s) {
        boolean release;
        synchronized (s) {
            if (!s.running)
                return;
            release = s.enabled;
            if (s.periodic && s.interval > 0) {
                s.fireAt += s.interval;
                schedule(t, s, s.fireAt - ClockNatives.nanos(Instant.now()));
            } else
                s.running = false;
        }
        if (release)
            t.release();
    }

    static boolean stop0(Timer t) {
        State s = state(t);
        synchronized (s) {
            boolean was = s.running;
            s.running = false;
            if (s.task != null)
                s.task.cancel(false);
            return was;
        }
    }

    static void destroy0(Timer t) {
        states.remove(t);
    }

    static void enable0(Timer t, boolean enable) {
        State s = state(t);
        synchronized (s) {
            s.enabled = enable;
        }
    }

    static boolean isRunning0(Timer t) {
        State s = state(t);
        synchronized (s) {
            return s.running;
        }
    }

    static void getFireTime0(Timer t, AbsoluteTime destination) {
        State s = state(t);
        synchronized (s) {
            if (!s.running)
                throw new IllegalStateException();
            destination.milliseconds = Math.floorDiv(s.fireAt, 1000000L);
            destination.nanoseconds = (int) Math.floorMod(s.fireAt, 1000000L);
        }
    }

    static void setInterval(Timer t, long millis, int nanos) {
        State s = state(t);
        synchronized (s) {
            s.interval = millis * 1000000 + nanos;
        }
    }
}
