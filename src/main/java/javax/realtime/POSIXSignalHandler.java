/*
 * Maps POSIX signal names to integer constants while the class loads, and keeps per-signal lists
 * of asynchronous event handlers. Each constant is resolved by a native lookup during static
 * initialization. Names the platform lacks get distinct negative numbers, while names it finds
 * widen a supported range that the final static block records in a bitset. addHandler,
 * removeHandler and setHandler check the number, forward supported signals to native code, and
 * also keep heap-allocated handlers in a Vector stored in a table indexed from the lowest unknown
 * number. The three public methods are static synchronized, so they serialize on the class lock.
 */
package javax.realtime;

import java.util.BitSet;
import java.util.Vector;

public final class POSIXSignalHandler {
    /**
     * Package-private and empty; every public member is static, so callers use the class itself
     * rather than an instance.
     */
    POSIXSignalHandler() {}
    
    /**
     * Most negative number handed to an unknown signal so far; it starts at 0, drops by one per
     * unknown name, and is the lower bound of the handler table index.
     */
    private static int _last_unsupported_signal = 0;
    /**
     * Highest number the native lookup returned; together with _first_supported_signal it bounds
     * the bitset, and it is the top of the handler table.
     */
    private static int _last_supported_signal = 0;
    /**
     * Starts at Integer.MAX_VALUE so the first number the lookup returns always replaces it; if no
     * name is found it stays there, and then no signal counts as supported.
     */
    private static int _first_supported_signal = Integer.MAX_VALUE;
    
    /**
     * Bit i is set when signal _first_supported_signal + i is supported; it stays null until the
     * last static block fills it, so the helpers that read it must not run before then.
     */
    private static BitSet _supported_signals = null;
    /**
     * One Vector per known signal number, holding the heap-allocated handlers; the slot index is
     * the signal number minus _last_unsupported_signal, and a slot is null until a handler is
     * stored there.
     */
    private static Vector _handlers[] = null;
    
    /**
     * Numbers below _first_supported_signal are skipped, so the bit index is never negative.
     */
    private static void set_sig_is_supported(int sig_num) {
        if (sig_num >= _first_supported_signal) {
            _supported_signals.set(sig_num - _first_supported_signal);
        }
    }
    
    /**
     * The two range tests run first so the bitset is only read at an offset inside the range; with
     * _first_supported_signal 1 and _last_supported_signal 31, signal 0 or 40 is rejected without
     * touching the bitset, and signal 5 reads bit 4.
     */
    private static boolean is_sig_supported(int sig_num) {
        return (sig_num < _first_supported_signal ||
                sig_num > _last_supported_signal ||
                !_supported_signals.get(sig_num - _first_supported_signal)) ?
                       false :
                       true;
    }
    
    /**
     * A signal is known if it is supported, or if it is one of the negative numbers handed to
     * unknown names, from -1 down to _last_unsupported_signal; with three unknown names, -1, -2
     * and -3 are known, while -4 is not, and 0 only if it is supported.
     */
    private static boolean is_sig_known(int sig_num) {
        return (is_sig_supported(sig_num) ||
                sig_num < 0 && sig_num >= _last_unsupported_signal) ?
                       true :
                       false;
    }
    
    /**
     * Callers check is_sig_known first, so the computed index falls inside the table built in the
     * static block.
     */
    private static Vector handlers(int sig_num) {
        return _handlers[sig_num - _last_unsupported_signal];
    }
    
    /**
     * Uses the same offset rule as handlers; passing null clears the list for that signal.
     */
    private static void set_handlers(int sig_num, Vector value) {
        _handlers[sig_num - _last_unsupported_signal] = value;
    }
    
    /**
     * Checks run in this order: unknown signal, then null handler, then SIGKILL or SIGSTOP, each
     * throwing IllegalArgumentException. A supported signal is then registered natively, while a
     * known but unsupported one skips the native call and is only recorded in the table.
     */
    public static synchronized void addHandler(int signal, AsyncEventHandler handler) {
        _handler = handler;
        _handler = null;
        
        if (!is_sig_known(signal)) {
            throw new IllegalArgumentException();
        }
        
        if (handler == null) {
            throw new IllegalArgumentException();
        }
        
        if ((signal == SIGKILL) || (signal == SIGSTOP)) {
            throw new IllegalArgumentException();
        }
        
        if (is_sig_supported(signal)) {
            POSIXSignalAddHandler(signal, handler);
        }
        
        // Register this handler on the heap so that the garbage collector
        // does not collect the handler. Only handlers that are in the heap
        // are registered.
        try{
            if (MemoryArea.getMemoryArea(handler) == HeapMemory.instance()) {
                // The list for a signal is created lazily on its first heap handler, through
                // HeapMemory.newInstance, whatever the caller's current allocation context is.
                if (handlers(signal) == null)  {
                    try{
                        set_handlers(signal,
                                     (Vector)HeapMemory.instance().newInstance(Vector.class));
                    } catch( InstantiationException e) {
                        e.printStackTrace();
                    }
                }
                
                // Adding the same handler twice leaves one entry, so a single removeHandler drops
                // it from the list.
                if (!handlers(signal).contains(handler)) {
                    handlers(signal).add(handler);
                }
            }
        } catch (IllegalAccessException e) {
            // Reflection failures from newInstance are printed and not rethrown, so the method
            // still returns normally after any native registration.
            e.printStackTrace();
        }
    }
    
    /**
     * Unlike addHandler, only an unknown signal throws here; a null handler or SIGKILL/SIGSTOP
     * returns silently without touching native state or the table.
     */
    public static synchronized void removeHandler(int signal, AsyncEventHandler handler) {
        if (!is_sig_known(signal)) {
            throw new IllegalArgumentException();
        }
        
        if (handler == null) {
            return;
        }
        
        if ((signal == SIGKILL) || (signal == SIGSTOP)) {
            return;
        }
        
        // Native removal applies only to supported signals; negative numbers for unknown names
        // exist only in the table.
        if (is_sig_supported(signal)) {
            POSIXSignalRemoveHandler(signal, handler);
        }
        
        // Follows addHandler's rule that only heap-allocated handlers were stored, so other
        // handlers need no table update; trimToSize shrinks the Vector's capacity after each
        // removal.
        if (MemoryArea.getMemoryArea(handler) == HeapMemory.instance()) {
            if (   (handlers(signal) != null)
		   && (handlers(signal).contains(handler)) ) {
                handlers(signal).remove(handler);
                handlers(signal).trimToSize();
            }
        }
    }
    
    /**
     * Replaces every handler for the signal: native code gets the new handler first, then the
     * table slot is cleared, and a null handler leaves the slot null.
     */
    public static synchronized void setHandler(int signal, AsyncEventHandler handler) {
        _handler = handler;
        _handler = null;
        
        if (!is_sig_known(signal)) {
            throw new IllegalArgumentException();
        }
        
        if (is_sig_supported(signal)) {
            POSIXSignalSetHandler(signal, handler);
        }
        
        // Cleared before the null check, so passing null also drops every previously tracked heap
        // handler.
        set_handlers(signal, null);
        
        if (handler == null) {
            return;
        }
        
        // Register this handler on the heap so that the garbage collector
        // does not collect the handler. Only handlers that are in the heap
        // are registered.
        try {
            // A fresh heap Vector holding just this handler becomes the slot's list; a handler
            // outside the heap leaves the slot null after the clear above.
            if (MemoryArea.getMemoryArea(handler) == HeapMemory.instance()) {
                try {
                    set_handlers(signal,
                                 (Vector)HeapMemory.instance().newInstance(Vector.class));
                } catch(InstantiationException e) {
                    e.printStackTrace();
                }
                
                handlers(signal).add(handler);
            }
        } catch(IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    
    private static native void registerNatives();
    private static native void initPOSIXSignalHandler();
    static native void POSIXSignalAddHandler(int sig_num, AsyncEventHandler handler);
    static native void POSIXSignalRemoveHandler(int sig_num, AsyncEventHandler handler);
    static native void POSIXSignalSetHandler(int sig_num, AsyncEventHandler handler);
    private static native int findSignal(String s);
    
    // Unknown signals get unique negative numbers
    private static int findSignalUnique(String s) {
        // The native lookup returns -1 for a name the platform lacks, and each such name gets the
        // next lower negative number: the first unknown name becomes -1, the next -2, and so on,
        // so unknown names never share a number.
        int sig_num = findSignal(s);
        if (sig_num == -1) {
            return --_last_unsupported_signal;
        } else {
            // A found number widens the supported range; with lookups returning 6, 14 and 2 in
            // that order, _first_supported_signal ends at 2 and _last_supported_signal at 14.
            if (sig_num > _last_supported_signal) { _last_supported_signal = sig_num; }
            if (sig_num < _first_supported_signal) { _first_supported_signal = sig_num; }
        }
        return sig_num;
    }
    
    /**
     * The constants are resolved in declaration order during class initialization, after the range
     * fields above are set and before the final static block builds the bitset and table; each one
     * depends on the state earlier ones left, so reordering changes which negative number each
     * unknown name receives.
     */
    public static final int SIGABRT  = findSignalUnique("ABRT");
    /* Abnormal termination */
    
    public static final int SIGALRM  = findSignalUnique("ALRM");
    /* Alarm Clock */
    
    public static final int SIGBUS  = findSignalUnique("BUS");
    /* Bus Error */
    
    public static final int SIGCANCEL  = findSignalUnique("CANCEL");
    /* Thread cancellation [LWP] */
    
    public static final int SIGCHLD  = findSignalUnique("CHLD");
    /* Child status changed */
    
    public static final int SIGCLD  = findSignalUnique("CLD");
    /* Child status changed */
    
    public static final int SIGCONT  = findSignalUnique("CONT");
    /* Stop cont. if stopped */
    
    public static final int SIGEMT  = findSignalUnique("EMT");
    /* Emulation Trap */
    
    public static final int SIGFPE  = findSignalUnique("FPE");
    /* Arithmetic Exception */
    
    public static final int SIGFREEZE  = findSignalUnique("FREEZE");
    /* Check point Freeze */
    
    public static final int SIGHUP  = findSignalUnique("HUP");
    /* Hangup */
    
    public static final int SIGILL  = findSignalUnique("ILL");
    /* Illegal Instruction */
    
    public static final int SIGINT  = findSignalUnique("INT");
    /* Interrupt */
    
    public static final int SIGIO  = findSignalUnique("IO");
    /* I/O is possible on a descriptor */
    
    public static final int SIGIOT  = findSignalUnique("IOT");
    /* IOT Trap */
    
    public static final int SIGKILL  = findSignalUnique("KILL");
    /* Killed */
    
    public static final int SIGLOST  = findSignalUnique("LOST");
    /* Resource Lost */
    
    public static final int SIGLWP  = findSignalUnique("LWP");
    /* Special signal used by CThreads */
    
    public static final int SIGPIPE  = findSignalUnique("PIPE");
    /* Broken Pipe */
    
    public static final int SIGPOLL  = findSignalUnique("POLL");
    /* Pollable Event */
    
    public static final int SIGPROF  = findSignalUnique("PROF");
    /* Profile Time Alarm */
    
    public static final int SIGPWR  = findSignalUnique("PWR");
    /* Power-fail restart */
    
    public static final int SIGQUIT  = findSignalUnique("QUIT");
    /* Quit */
    
    public static final int SIGSEGV  = findSignalUnique("SEGV");
    /* Segmentation Violation */
    
    public static final int SIGSTOP  = findSignalUnique("STOP");
    /* Stopped (signal) */
    
    public static final int SIGSYS  = findSignalUnique("SYS");
    /* Bad argument to routine */
    
    public static final int SIGTERM  = findSignalUnique("TERM");
    /* Terminated */
    
    public static final int SIGTHAW  = findSignalUnique("THAW");
    /* Check point Thaw */
    
    public static final int SIGTRAP  = findSignalUnique("TRAP");
    /* Trace Trap */
    
    public static final int SIGTSTP  = findSignalUnique("TSTP");
    /* Stopped (user) */
    
    public static final int SIGTTIN  = findSignalUnique("TTIN");
    /* Background tty read*/
    
    public static final int SIGTTOU  = findSignalUnique("TTOU");
    /* Background tty write*/
    
    public static final int SIGURG  = findSignalUnique("URG");
    /* urgent IO condition in socket */
    
    public static final int SIGUSR1  = findSignalUnique("USR1");
    /* User defined signal1 */
    
    public static final int SIGUSR2  = findSignalUnique("USR2");
    /* User defined signal2 */
    
    public static final int SIGVTALRM  = findSignalUnique("VTALRM");
    /* Virtual Timer Expired */
    
    public static final int SIGWAITING  = findSignalUnique("WAITING");
    /* Special signal used by CThreads */
    
    public static final int SIGWINCH  = findSignalUnique("WINCH");
    /* Window Change */
    
    public static final int SIGXCPU  = findSignalUnique("XCPU");
    /* Cputime Limit Exceeded */
    
    public static final int SIGXFSZ  = findSignalUnique("XFSZ");
    
    static {
        // The following code assumes this is the *last* static initialization block in the class!!!
	
        _supported_signals  =
	new BitSet(_last_supported_signal - _first_supported_signal);
        
        // By this point every constant is assigned, so the range fields are final; each constant
        // is flagged, and numbers below _first_supported_signal are skipped by
        // set_sig_is_supported.
        set_sig_is_supported(SIGABRT);
        set_sig_is_supported(SIGALRM);
        set_sig_is_supported(SIGBUS);
        set_sig_is_supported(SIGCANCEL);
        set_sig_is_supported(SIGCHLD);
        set_sig_is_supported(SIGCLD);
        set_sig_is_supported(SIGCONT);
        set_sig_is_supported(SIGEMT);
        set_sig_is_supported(SIGFPE);
        set_sig_is_supported(SIGFREEZE);
        set_sig_is_supported(SIGHUP);
        set_sig_is_supported(SIGILL);
        set_sig_is_supported(SIGINT);
        
        set_sig_is_supported(SIGPOLL);
        
        set_sig_is_supported(SIGIO);
        set_sig_is_supported(SIGIOT);
        set_sig_is_supported(SIGKILL);
        set_sig_is_supported(SIGLOST);
        set_sig_is_supported(SIGLWP);
        set_sig_is_supported(SIGPIPE);
        set_sig_is_supported(SIGPOLL);
        set_sig_is_supported(SIGPROF);
        set_sig_is_supported(SIGPWR);
        set_sig_is_supported(SIGQUIT);
        set_sig_is_supported(SIGSEGV);
        set_sig_is_supported(SIGSTOP);
        set_sig_is_supported(SIGSYS);
        set_sig_is_supported(SIGTERM);
        set_sig_is_supported(SIGTHAW);
        set_sig_is_supported(SIGTRAP);
        set_sig_is_supported(SIGTSTP);
        set_sig_is_supported(SIGTTIN);
        set_sig_is_supported(SIGTTOU);
        set_sig_is_supported(SIGURG);
        set_sig_is_supported(SIGUSR1);
        set_sig_is_supported(SIGUSR2);
        set_sig_is_supported(SIGVTALRM);
        set_sig_is_supported(SIGWAITING);
        set_sig_is_supported(SIGWINCH);
        set_sig_is_supported(SIGXCPU);
        set_sig_is_supported(SIGXFSZ);
        
        // The table covers every known number from _last_unsupported_signal up to
        // _last_supported_signal; with unknown names down to -3 and a highest supported signal of
        // 31 there are 35 slots, signal -3 maps to slot 0 and signal 31 to slot 34.
        _handlers = new Vector[_last_supported_signal - _last_unsupported_signal + 1];
        
        // Natives are registered, and the native handler layer is initialized, only after the
        // bitset and the table exist and every signal number is fixed.
        registerNatives();
        initPOSIXSignalHandler();
    }
    
    private static AsyncEventHandler _handler;
}
