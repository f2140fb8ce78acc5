/*
 * Stand-in for the real-time VM: scope swapping, over the scope state of the memory-area stand-in.
 * readyForSwap(scope, true) prepares a scope and false releases it, each true when it changed; a
 * prepared scope keeps what it holds when its last user leaves. swapWith exchanges portal,
 * consumption and objects of two ready scopes no thread is inside.
 */
package com.sun.rtsjx;

import javax.realtime.MemoryAreaNatives;
import javax.realtime.ScopedMemory;

final class ScopedMemoryUtilitiesNatives {
    static void registerNatives() {
    }

    static void swapWith(ScopedMemory a, ScopedMemory b) {
        MemoryAreaNatives.swapWith(a, b);
    }

    static boolean readyForSwap(ScopedMemory scope, boolean protect) {
        return MemoryAreaNatives.readyForSwap(scope, protect);
    }
}
