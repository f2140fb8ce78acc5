/*
 * Groups native debugging hooks into the VM as static methods; the private constructor prevents
 * instances, and the natives are registered when the class loads.
 */
package com.sun.rtsjx;

import javax.realtime.MemoryArea;

public class VMDebug {
  private VMDebug() { }

  private native static void registerNatives();
  static {
    registerNatives();
  }

  public native static MemoryArea set_cma(MemoryArea m);
  /**
   * These three codes are values passed to cma_debug.
   */
  public static final int CMA_DEBUG_PRINT_HEAP = 0;
  public static final int CMA_DEBUG_PRINT_SYSTEM_DICTIONARY = 1;
  public static final int CMA_DEBUG_PRINT_SCOPED_MEMORY_AREA_INFO = 2;
  public native static void cma_debug(int val);
  public native static void printInteger(int val);
  public native static void dumpObject(Object obj, int val);
  public native static void displaySpace(MemoryArea a);
  public native static long getGCTime();
  public native static long getSafepointTime();
  public native static long undocumentedCommand(int code, Object args);
}
