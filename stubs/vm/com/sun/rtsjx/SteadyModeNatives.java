/*
 * Stand-in for the real-time VM: steady mode is a flag; entering or leaving says whether it changed.
 */
package com.sun.rtsjx;

final class SteadyModeNatives {
    private static boolean steady;

    static void registerNatives() {
    }

    static synchronized boolean enterSteadyMode() {
        boolean changed = !steady;
        steady = true;
        return changed;
    }

    static synchronized boolean exitSteadyMode() {
        boolean changed = steady;
        steady = false;
        return changed;
    }
}
