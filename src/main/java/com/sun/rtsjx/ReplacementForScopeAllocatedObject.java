/*
 * Hands out one placeholder object and one named thread, each created on the first request and
 * returned on every later call; this code never starts the thread.
 */
package com.sun.rtsjx;

public class ReplacementForScopeAllocatedObject {
  private static Object _instance = null;
  private static Thread _thread = null;
  public static Object getInstance() {
    if (_instance == null) {
      // created lazily
      _instance = new ReplacementForScopeAllocatedObject();
    }
    return _instance;
  }

  public ReplacementForScopeAllocatedObject() {}
  @Override
  public String toString() {return "JRTSSafeDummyReplacement";};


  static class ScopeAllocatedThread extends Thread {
    public ScopeAllocatedThread() {
      super("ReplacementForScopeAllocatedThread");
    }
  }
  public static Thread getThread() {
    if (_thread == null) {
      _thread = new ScopeAllocatedThread();
    }
    return _thread;
  }
}
