package com.sun.rtsjx;

import javax.realtime.AbsoluteTime;
import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;
import javax.realtime.GarbageCollector;
import javax.realtime.HighResolutionTime;
import javax.realtime.RealtimeThread;
import javax.realtime.RelativeTime;

/**
 This extension allows for the control (both get & set) of the
 critical and normal gc parameters (priority, workers, etc.),
 and for the registration of handlers on gc events.
 */


public class FullyConcurrentGarbageCollector extends GarbageCollector {

    /**
     * Null when the realtime collector is not active, so getInstance can return null.
     */
    static FullyConcurrentGarbageCollector instance;
    static final AsyncEvent startEvent, priorityEvent, endEvent, blockEvent;
    static int BoostedPriorityID,
        CriticalBoundaryID,
        NormalPriorityID,
        NormalWorkersID;

    static {
        // Natives must be registered before isActive or any other native call below.
        registerNatives();

        if (isActive()) {
            instance = new FullyConcurrentGarbageCollector();
        } else {
            instance = null;
        }

        // The four events always exist, even without an active collector, so the add and remove
        // handler methods never see null events.
        startEvent = new AsyncEvent();
        priorityEvent = new AsyncEvent();
        endEvent = new AsyncEvent();
        blockEvent = new AsyncEvent();

        // Native code gets the events only when the collector is active; otherwise no handler is
        // ever fired.
        if (instance != null) {
            registerEvents(startEvent, priorityEvent, endEvent, blockEvent);
        }

        // Ids are fixed here; a parameter the VM does not know gets id 0.
        BoostedPriorityID = getParameterID("BoostedPriority");
        CriticalBoundaryID = getParameterID("RTGCCriticalBoundary");
        NormalPriorityID = getParameterID("NormalPriority");
        NormalWorkersID = getParameterID("StartCPUs");
    }

    private static native void registerNatives();
/**
 * @return true if the realtime garbage collector
 * has been instantiated...
 */
   public static native boolean isActive();

   private static native void registerEvents(AsyncEvent startEvent,
                                AsyncEvent priorityEvent,
                                AsyncEvent endEvent,
                                AsyncEvent blockEvent); // 4 registered events

   FullyConcurrentGarbageCollector() {
       }

   public static FullyConcurrentGarbageCollector getInstance() {
       return instance;
   }

   /**
    * Always reports one millisecond, whatever the collector does.
    */
   public RelativeTime getPreemptionLatency() {
       return new RelativeTime(1, 0);
   }

   public static native void startAsyncGC(int priority);

   public static native int getCurrentPriority();

   public static native int getCriticalPriority();

   /**
    * Reads the critical priority rather than the BoostedPriority parameter that setBoostedPriority
    * writes.
    */
   public static int getBoostedPriority() {
       return getCriticalPriority();
	   
   }

   public static void setBoostedPriority(int newPriority) {
       set(BoostedPriorityID, newPriority);
   }

   public static int getCriticalBoundary() {
       return (int)get(CriticalBoundaryID);
	   
   }

   public void setCriticalBoundary(int newBoundary) {
       set(CriticalBoundaryID, newBoundary);
	   
   }

   public static native int getNormalPriority();

   public void setNormalPriority(int newPriority) {
       set(NormalPriorityID, newPriority);
	   
   }

    public static native int getMaxCPUs();

    /**
     * Boosted workers always equal the maximum CPU count.
     */
    public int getBoostedWorkers() {
        return getMaxCPUs();
    }

    public int getNormalWorkers() {
        return (int)get(NormalWorkersID);
    }

    public void setNormalWorkers(int workers) {
        set(NormalWorkersID, workers);
    }


    public static native long getCriticalReservedBytes();

    public static native void setCriticalReservedBytes(long bitmapHeapSize);

    public static void addStartHandler(AsyncEventHandler startHandler) {
        startEvent.addHandler(startHandler);

    }

    public static void removeStartHandler(AsyncEventHandler startHandler) {
        startEvent.removeHandler(startHandler);

    }

    /**
     * The dispatcher thread that fires priorityEvent is started lazily, at most once, by the first
     * priority handler.
     */
    public static void addPriorityHandler(AsyncEventHandler priorityHandler) {
        Dispatcher.init();
        priorityEvent.addHandler(priorityHandler);

    }

    public static void removePriorityHandler(AsyncEventHandler priorityHandler) {
        priorityEvent.removeHandler(priorityHandler);

    }

    public static void addEndHandler(AsyncEventHandler endHandler) {
        endEvent.addHandler(endHandler);

    }

    public static void removeEndHandler(AsyncEventHandler endHandler) {
        endEvent.removeHandler(endHandler);

    }

    public static void addBlockHandler(AsyncEventHandler blockHandler) {
        blockEvent.addHandler(blockHandler);

    }

    public static void removeBlockHandler(AsyncEventHandler blockHandler) {
        blockEvent.removeHandler(blockHandler);

    }


    private static native void waitThreshold0(long secondPrefix,
                                              long secondSuffix,
                                              int nanoSuffix);

    /**
     * Waits for the number of completed garbage collection
     * cycles to be greater than a threshold value.
     * @see #waitThreshold(long, HighResolutionTime)
     * @param cyclesCompleted is the number of completed garbage
     * collection cycles to wait for.
     */
  public static void waitThreshold(long cyclesCompleted) {
        // A second argument of -1 means no time limit.
        waitThreshold0(cyclesCompleted, -1, 0);
    }

    /**
     * Wait a given number of completed garbage collection
     * cycles.  Wait for a limited time.  If not woken in
     * time by completing the expected number of cycles,
     * return anyway.
     * @param threshold is the number of completed cycles to
     * wait for.
     * @param limit is the point in time at which we stop
     * waiting whether or not the expected number of
     * garbage collection cycles has completed.
     */
    public static void waitThreshold(long threshold,
				     HighResolutionTime limit) {
        // limit may be relative; convert it to an absolute time
        AbsoluteTime fixed = limit.absolute(null);

        waitThreshold0(threshold, fixed.getMilliseconds(),
                                      fixed.getNanoseconds());

    }

    public static native int getInvocationCount();

    private static native int waitPriorityChange0(int value);


    // Relays priority changes reported by native code to the
    // handlers of priorityEvent.  Started when the first
    // priority handler is added.
    static class Dispatcher extends RealtimeThread {

        /**
         * Guarded by the class lock in init, so only one dispatcher thread is ever started.
         */
        static boolean inited = false;
        public static synchronized void init() {
            if (!inited) {
                Dispatcher d = new Dispatcher();
                d.start();
                inited = true;
            }
        }
        private Dispatcher() {
            super();
            // Daemon, so this endless loop does not keep the VM alive.
            setDaemon(true);
            setPriority(getCriticalPriority());
        }
        public void run() {
            // The first call reads the current change count; the loop then blocks until native
            // code reports a different count.
            int oldValue = waitPriorityChange0(0), newValue;
            while (true) {
                newValue = waitPriorityChange0(oldValue);
                // Fires once per change counted, so handlers see every change even if several
                // happened while this thread was busy, e.g. a count going from 3 to 6 fires three
                // times.
                while (oldValue != newValue) {
                    priorityEvent.fire();
                    oldValue++;
                }
            }
        }
    }

    /************ Expanded RTGC Interface - Parameters  ************/
/**
     * Check whether a parameter with the given name exists.
* @param name is the name of the parameter whose existence is
* checked.
* @return true exactly when a parameter of the given name
* exists.
     */

    public static boolean test(String name) {
        // Id 0 is the marker for an unknown name.
        if (getParameterID(name) == 0) {
            return false;
        } else {
             return true;
        }
    }

    /**
     * Attempt to set the named parameter to the given value.
* @param name the name of the parameter whose value will be
* changed.
* @param value the new value to assign to the named parameter.
* @return true if a parameter with the given name exists;
* false if there is no parameter with the given name.
*/

    public static boolean set(String name, long value) {
        int id = getParameterID(name);
        if (id == 0) {
            return false;
        } else {
             set(id, value);
             return true;
        }

    }

    /**
     * Return the current value of the named parameter.
* @param name is the name of the parameter whose value will be
* returned
* @return the value of the named parameter, or 0 if there is
* no such parameter.
*/

    public static long get(String name) {
        int id = getParameterID(name);
        if (id == 0) {
            return 0;
        } else {
             return get(id);
        }

    }
/**
 * Obtain the id for a named parameter.  Using this id, the
* parameter can be read and written without a name lookup.
* @param name from which the id shall be obtained
* @return the id associated with the name provided, or 0 if
* there is no such parameter.
*/
    public static native int getParameterID(String name);
/**
 * Set the value of a parameter using an id instead of the name.
* @param id is the id associated with the parameter whose
* value is to be set.
* @param value is the value to assign to the parameter
* identified by id.
*/
    public static native boolean set(int id, long value);

/**
 * Return the value of a parameter using an id instead of the name.
* @param id is the id associated with the parameter whose
* value is to be obtained.
*/
    public static native long get(int id);

}
