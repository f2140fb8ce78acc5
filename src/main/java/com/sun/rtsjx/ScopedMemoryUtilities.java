package com.sun.rtsjx;

import javax.realtime.InaccessibleAreaException;
import javax.realtime.MemoryScopeException;
import javax.realtime.ScopedMemory;

/**
 * Static native helpers for scoped memory; not instantiable.
 */
public final class ScopedMemoryUtilities {
  private native static void registerNatives();
  static {
    registerNatives();
  }

  private ScopedMemoryUtilities() { };

  /**
   * Swap memory regions encapsulated in <code>regionA</code> and
   * <code>regionB</code>.
   *
   * @param regionA One of the scoped memory regions participating in
   * the swap.
   *
   * @param regionB One of the scoped memory regions participating in
   * the swap.
   */
  public static native void swapWith(
    ScopedMemory regionA, ScopedMemory regionB)
    throws MemoryScopeException, InaccessibleAreaException;

  /**
   * Prepares <code>scope</code> for a swap, or releases that
   * preparation, depending on <code>protect</code>.
   */
  public static native boolean readyForSwap(ScopedMemory scope, boolean protect)
    throws MemoryScopeException, InaccessibleAreaException;
}
