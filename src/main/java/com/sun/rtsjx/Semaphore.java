/*
 * Wraps a native semaphore whose handle is held in _vm_semaphore; all of its operations are
 * native.
 */
package com.sun.rtsjx;

public final class Semaphore {
  private native static void registerNatives1();
  static {
    registerNatives1();
  }
  private long _vm_semaphore;

  private native void init0();
  public Semaphore() {
    init0();
    // init0 leaves the handle 0 when no semaphore was made, and the constructor reports that as
    // OutOfMemoryError.
    if (_vm_semaphore == 0)
      throw new OutOfMemoryError();
  }

  public final native void sema_wait();
  public final native void sema_wait_interruptible()
    throws java.lang.InterruptedException;
  public final native boolean sema_trywait();
  public final native boolean sema_post();
  public final native int sema_count();
}
