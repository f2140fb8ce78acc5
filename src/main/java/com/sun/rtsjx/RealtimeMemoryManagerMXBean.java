package com.sun.rtsjx;

import com.sun.management.GcInfo;

/**
 * The <tt>RealtimeMemoryManagerMXBean</tt>
 * interface is a management interface for this JVM's Realtime Garbage Collector (RTGC) subsystem.
 */

public interface RealtimeMemoryManagerMXBean {
  /**
   * Short text describing what this bean summarises.
   */
  public String getDescription();


  public long getCurrentNonFragmentedBytes();
  public long getCurrentFragmentedBytes();

  /**
   * Percentages come from the latest GC information and are 0 when none is available yet.
   */
  public int getLastGCPercentageCPU();
  public int getLastCyclePercentageCPU();
  public int getLongTermPercentageCPU();
  public long getRecentAllocationRate();
  public long getAllocatedBytes();
  public GcInfo getLastGcInfo();
  public void reset();

}
