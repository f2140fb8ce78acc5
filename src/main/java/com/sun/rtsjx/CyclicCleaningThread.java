package com.sun.rtsjx;

/**
 * A daemon, started once, that cyclically runs the pending finalization the library's finalizers
 * rely on (scope reservations, physical memory, event handlers).
 */
public class CyclicCleaningThread extends Thread {
    private static CyclicCleaningThread instance;
    /**
     * The pause between finalization passes, in milliseconds.
     */
    private static final long PERIOD = 1000;

    private CyclicCleaningThread() {
        super("CyclicCleaningThread");
        // As a daemon, this thread does not keep the VM alive.
        setDaemon(true);
    }

    /**
     * Synchronized, so concurrent first calls start only one thread.
     */
    public static synchronized void initialize() {
        if (instance == null) {
            instance = new CyclicCleaningThread();
            instance.start();
        }
    }

    public void run() {
        while (true) {
            System.runFinalization();
            try {
                Thread.sleep(PERIOD);
            } catch (InterruptedException e) {
                // Interruption ends the thread for good: instance stays set, so initialize does
                // not start another.
                return;
            }
        }
    }
}
