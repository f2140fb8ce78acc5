/*
 * Stand-in for the real-time VM: memory areas. It keeps each thread's stack of memory areas, the
 * area each object lives in (weakly, by identity), each area's state (a scope's reference count,
 * parent, portal; consumption) and the allocations that newInstance and newArray make in an area.
 * Objects all live on the JDK heap: an area is a record, not a separate memory.
 */
package javax.realtime;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class MemoryAreaNatives {
    static final Object LOCK = new Object();

    static final class State {
        int id;
        int count;
        int reservations;
        boolean hasParent;
        MemoryArea parent;
        Object portal;
        long consumed;
        boolean ready;
    }

    private static final Map<MemoryArea, State> states = new WeakHashMap<>();
    private static int ids = 0;

    static State state(MemoryArea area) {
        synchronized (LOCK) {
            State s = states.get(area);
            if (s == null) {
                s = new State();
                s.id = ++ids;
                states.put(area, s);
            }
            return s;
        }
    }

    // Per thread: the stack of areas, and the depth of class initializers running (immortal).
    private static final ThreadLocal<ArrayList<MemoryArea>> stacks =
        ThreadLocal.withInitial(MemoryAreaNatives::initialStack);
    private static final ThreadLocal<int[]> clinits = ThreadLocal.withInitial(() -> new int[1]);

    static ArrayList<MemoryArea> initialStack() {
        Thread t = Thread.currentThread();
        if (t instanceof RealtimeThread && ((RealtimeThread) t).memoryArea != null) {
            holdWhileAlive(t, ((RealtimeThread) t).memoryArea);
            return stackFor(((RealtimeThread) t).memoryArea, t instanceof NoHeapRealtimeThread);
        }
        ArrayList<MemoryArea> stack = new ArrayList<>();
        stack.add(HeapMemory.instance());
        return stack;
    }

    // [heap or immortal, the scope's parents, the scope] for a scope; [area] otherwise.
    static ArrayList<MemoryArea> stackFor(MemoryArea area, boolean noheap) {
        ArrayList<MemoryArea> stack = new ArrayList<>();
        for (MemoryArea a = area; a != null; a = a instanceof ScopedMemory ? state(a).parent : null)
            stack.add(0, a);
        if (area instanceof ScopedMemory)
            stack.add(0, noheap ? ImmortalMemory.instance() : HeapMemory.instance());
        return stack;
    }

    static ArrayList<MemoryArea> stack() {
        return stacks.get();
    }

    static MemoryArea current() {
        if (clinits.get()[0] > 0)
            return ImmortalMemory.instance();
        ArrayList<MemoryArea> stack = stacks.get();
        return stack.get(stack.size() - 1);
    }

    public static void clinitEnter() {
        clinits.get()[0]++;
    }

    public static void clinitExit() {
        clinits.get()[0]--;
    }

    // Where an object lives: weakly, by identity, since HighResolutionTime overrides equals.
    static final class Key extends WeakReference<Object> {
        final int hash;

        Key(Object o, ReferenceQueue<Object> queue) {
            super(o, queue);
            hash = System.identityHashCode(o);
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object other) {
            if (this == other)
                return true;
            Object o = get();
            return o != null && other instanceof Key && ((Key) other).get() == o;
        }
    }

    private static final ReferenceQueue<Object> gone = new ReferenceQueue<>();
    private static final HashMap<Key, MemoryArea> homes = new HashMap<>();

    static void place(Object o, MemoryArea area) {
        synchronized (homes) {
            for (Object k; (k = gone.poll()) != null; )
                homes.remove(k);
            homes.putIfAbsent(new Key(o, gone), area);
        }
    }

    // Constructors of the library call this after their super call: the first note wins.
    public static void note(Object o) {
        MemoryArea area = current();
        if (area != null)
            place(o, area);
    }

    static MemoryArea getMemoryArea0(Object o) {
        synchronized (homes) {
            MemoryArea area = homes.get(new Key(o, null));
            if (area != null)
                return area;
        }
        // The immortal area itself is made while its class initializes, before it can be current.
        MemoryArea area = o == ImmortalMemory.instance() ? (MemoryArea) o : current();
        place(o, area);
        return area;
    }

    // Objects moved between two swapped scopes.
    static void swapHomes(MemoryArea a, MemoryArea b) {
        synchronized (homes) {
            for (Map.Entry<Key, MemoryArea> e : homes.entrySet()) {
                if (e.getValue() == a)
                    e.setValue(b);
                else if (e.getValue() == b)
                    e.setValue(a);
            }
        }
    }

    static void registerNatives() {
    }

    static int myMemoryInfoId(MemoryArea area) {
        return state(area).id;
    }

    // ScopedMemory's own refusal of a thread that is not a RealtimeThread.
    private static MethodHandle currentThreadCheck;

    static void requireRealtime(MemoryArea area) {
        if (!(area instanceof ScopedMemory))
            return;
        try {
            if (currentThreadCheck == null)
                currentThreadCheck = MethodHandles.privateLookupIn(ScopedMemory.class, MethodHandles.lookup())
                    .findVirtual(ScopedMemory.class, "getCurrentThread",
                                 java.lang.invoke.MethodType.methodType(RealtimeThread.class));
            currentThreadCheck.invoke((ScopedMemory) area);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new InternalError(t);
        }
    }

    static MemoryArea innermostScope(ArrayList<MemoryArea> stack) {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i) instanceof ScopedMemory)
                return stack.get(i);
        return null;
    }

    // A scope is held by each thread inside it; its single parent is fixed while held or reserved.
    static void hold(MemoryArea area, MemoryArea parent) {
        if (!(area instanceof ScopedMemory))
            return;
        synchronized (LOCK) {
            State s = state(area);
            if (s.hasParent && s.parent != parent)
                throw new ScopedCycleException();
            s.hasParent = true;
            s.parent = parent;
            s.count++;
        }
    }

    static void release(MemoryArea area) {
        if (!(area instanceof ScopedMemory))
            return;
        synchronized (LOCK) {
            State s = state(area);
            if (--s.count == 0) {
                if (!s.ready)
                    empty(s);
                if (s.reservations == 0)
                    s.hasParent = false;
                LOCK.notifyAll();
            }
        }
    }

    // What a scope holds goes when its last user leaves, unless it is prepared for a swap.
    static void empty(State s) {
        s.portal = null;
        s.consumed = 0;
    }

    static void enter0(MemoryArea area, Runnable logic) {
        requireRealtime(area);
        ArrayList<MemoryArea> stack = stacks.get();
        hold(area, innermostScope(stack));
        stack.add(area);
        try {
            logic.run();
        } finally {
            stack.remove(stack.size() - 1);
            release(area);
        }
    }

    static void checkAccess(MemoryArea area) {
        if (area instanceof ScopedMemory) {
            requireRealtime(area);
            if (!stacks.get().contains(area))
                throw new InaccessibleAreaException();
        }
    }

    static void executeInArea0(MemoryArea area, Runnable logic) {
        checkAccess(area);
        ArrayList<MemoryArea> stack = stacks.get();
        stack.add(area);
        try {
            logic.run();
        } finally {
            stack.remove(stack.size() - 1);
        }
    }

    // Runs logic on this thread as a thread whose memory area is area: the servers of handlers.
    static void runIn(MemoryArea area, boolean noheap, Runnable logic) {
        ArrayList<MemoryArea> saved = stacks.get();
        if (area instanceof ScopedMemory)
            hold(area, state(area).hasParent ? state(area).parent : null);
        stacks.set(stackFor(area, noheap));
        try {
            logic.run();
        } finally {
            stacks.set(saved);
            release(area);
        }
    }

    private static final Map<Thread, Boolean> holders = new WeakHashMap<>();

    // A realtime thread whose area is a scope holds that scope while it runs: from start1, or
    // from the thread's first use of its areas when that comes first.
    static void holdWhileAlive(Thread thread, MemoryArea area) {
        if (!(area instanceof ScopedMemory))
            return;
        synchronized (holders) {
            if (holders.put(thread, Boolean.TRUE) != null)
                return;
        }
        hold(area, state(area).hasParent ? state(area).parent : null);
        Thread watcher = new Thread(() -> {
            boolean done = false;
            while (!done) {
                try {
                    thread.join();
                    done = true;
                } catch (InterruptedException e) {
                }
            }
            release(area);
        }, thread.getName() + "-scope");
        watcher.setDaemon(true);
        watcher.start();
    }

    static void reserveParent(MemoryArea child, MemoryArea parent) {
        synchronized (LOCK) {
            State s = state(child);
            if (parent == null) {
                if (--s.reservations == 0 && s.count == 0)
                    s.hasParent = false;
                return;
            }
            MemoryArea p = parent instanceof ScopedMemory ? parent : null;
            if (s.hasParent && s.parent != p)
                throw new ScopedCycleException();
            s.hasParent = true;
            s.parent = p;
            s.reservations++;
        }
    }

    // Sizes as on a 64-bit VM with compressed references: 12-byte headers, 16 for arrays.
    static long estimateSize(int length, Class type) {
        long size;
        if (length < 0) {
            size = 12;
            for (Class c = type; c != null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (!Modifier.isStatic(f.getModifiers()))
                        size += slot(f.getType());
        } else
            size = 16 + (long) length * slot(type);
        return (size + 7) & ~7L;
    }

    static int slot(Class type) {
        if (type == long.class || type == double.class)
            return 8;
        if (type == int.class || type == float.class)
            return 4;
        if (type == short.class || type == char.class)
            return 2;
        if (type == byte.class || type == boolean.class)
            return 1;
        return 4;
    }

    // Heap and immortal memory of size 0 are unbounded; a scope of size 0 holds nothing.
    static boolean sized(MemoryArea area) {
        return area.size() > 0 || area instanceof ScopedMemory;
    }

    // What each schedulable has allocated: in its initial memory area, in immortal memory.
    private static final Map<Schedulable, long[]> usage = new WeakHashMap<>();

    static Schedulable schedulable() {
        Thread t = Thread.currentThread();
        if (t instanceof AsyncEventHandlerNatives.Server)
            return ((AsyncEventHandlerNatives.Server) t).serving;
        return t instanceof RealtimeThread ? (RealtimeThread) t : null;
    }

    static boolean over(long max, long used) {
        return max != MemoryParameters.NO_MAX && used > max;
    }

    // A sized area refuses more than its size, and a schedulable more than its MemoryParameters
    // allow; a negative count gives back what a failed allocation took.
    static void allocate(MemoryArea area, long bytes) {
        Schedulable owner = schedulable();
        MemoryParameters limits = owner == null ? null : owner.getMemoryParameters();
        MemoryArea initial = owner instanceof RealtimeThread ? ((RealtimeThread) owner).getMemoryArea()
            : owner instanceof AsyncEventHandler ? ((AsyncEventHandler) owner).getMemoryArea() : null;
        synchronized (LOCK) {
            State s = state(area);
            if (sized(area) && s.consumed + bytes > area.size())
                throw new OutOfMemoryError("memory area of " + area.size() + " bytes is full");
            long[] used = owner == null ? new long[2] : usage.computeIfAbsent(owner, k -> new long[2]);
            boolean inInitial = area == initial, inImmortal = area == ImmortalMemory.instance();
            if (limits != null && (inInitial && over(limits.getMaxMemoryArea(), used[0] + bytes)
                                   || inImmortal && over(limits.getMaxImmortal(), used[1] + bytes)))
                throw new OutOfMemoryError("memory parameters of " + owner + " exceeded");
            s.consumed += bytes;
            used[0] += inInitial ? bytes : 0;
            used[1] += inImmortal ? bytes : 0;
        }
    }

    static long memoryConsumed0(MemoryArea area) {
        if (area == HeapMemory.instance()) {
            Runtime r = Runtime.getRuntime();
            return r.totalMemory() - r.freeMemory();
        }
        return state(area).consumed;
    }

    static long memoryRemaining0(MemoryArea area) {
        if (sized(area))
            return area.size() - state(area).consumed;
        Runtime r = Runtime.getRuntime();
        return r.maxMemory() - (r.totalMemory() - r.freeMemory());
    }

    static Object newArray0(MemoryArea area, Class type, int number) {
        checkAccess(area);
        allocate(area, estimateSize(number, type));
        Object array = Array.newInstance(type, number);
        place(array, area);
        return array;
    }

    static Object newInstance0(MemoryArea area, Class type)
        throws IllegalAccessException, InstantiationException {
        Constructor c;
        try {
            c = type.getDeclaredConstructor();
        } catch (NoSuchMethodException e) {
            throw new InstantiationException(type.getName());
        }
        try {
            return newInstance1(area, c, new Object[0]);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException)
                throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error)
                throw (Error) e.getCause();
            throw new InstantiationException(e.getCause().toString());
        }
    }

    // The object is made with area current, so what its constructor makes lives there too.
    // A refused or failed construction gives its bytes back.
    static Object newInstance1(MemoryArea area, Constructor c, Object[] args)
        throws IllegalAccessException, InstantiationException, InvocationTargetException {
        checkAccess(area);
        long bytes = estimateSize(-1, c.getDeclaringClass());
        allocate(area, bytes);
        ArrayList<MemoryArea> stack = stacks.get();
        stack.add(area);
        boolean made = false;
        try {
            Object o = c.newInstance(args);
            place(o, area);
            made = true;
            return o;
        } finally {
            stack.remove(stack.size() - 1);
            if (!made)
                allocate(area, -bytes);
        }
    }

    // For ScopedMemoryUtilities: a ready scope may exchange what it holds with another ready one.
    public static boolean readyForSwap(ScopedMemory scope, boolean protect) {
        synchronized (LOCK) {
            State s = state(scope);
            boolean was = s.ready;
            s.ready = protect;
            if (!protect && s.count == 0)
                empty(s);
            return was != protect;
        }
    }

    public static void swapWith(ScopedMemory a, ScopedMemory b) {
        synchronized (LOCK) {
            State sa = state(a), sb = state(b);
            if (!sa.ready || !sb.ready)
                throw new MemoryScopeException();
            if (sa.count > 0 || sb.count > 0)
                throw new InaccessibleAreaException();
            Object portal = sa.portal;
            sa.portal = sb.portal;
            sb.portal = portal;
            long consumed = sa.consumed;
            sa.consumed = sb.consumed;
            sb.consumed = consumed;
            swapHomes(a, b);
        }
    }

    // For VMDebug: what the VM knows of an area, and the current thread's areas.
    public static String describe(MemoryArea area) {
        State s = state(area);
        return area.getClass().getSimpleName() + " #" + s.id + ": size " + area.size()
            + ", consumed " + memoryConsumed0(area) + ", remaining " + memoryRemaining0(area)
            + (area instanceof ScopedMemory ? ", references " + s.count + ", depth " + area.depth() : "");
    }

    public static java.util.List<MemoryArea> areas() {
        return new ArrayList<>(stacks.get());
    }

    public static MemoryArea setCurrent(MemoryArea area) {
        ArrayList<MemoryArea> stack = stacks.get();
        return stack.set(stack.size() - 1, area);
    }
}
