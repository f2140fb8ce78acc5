/*
 * Registers its natives on load and exposes two native calls that return booleans.
 */
package com.sun.rtsjx;

public class SteadyMode {
  private native static void registerNatives();
  static {
    registerNatives();
  }

  public native static boolean enterSteadyMode();
  public native static boolean exitSteadyMode();
}
