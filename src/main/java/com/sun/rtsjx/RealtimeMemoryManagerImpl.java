/*
 * Publishes a single management bean summarising the real-time collector: CPU share, allocation
 * totals and rate, and heap fragmentation figures. init creates and resets the instance, registers
 * it with the first MBean server found, and then initialises CriticalThreadsImpl,
 * ImportantThreadsImpl and JRTSDebugImpl on that server. Figures come from native CPU-time
 * counters, from parameter lookups on FullyConcurrentGarbageCollector, and from the last GcInfo of
 * the first GarbageCollectorMXBean, which updateInfo caches. Rate and percentage methods measure
 * against state left by the previous call or by reset, so each call changes what the next one
 * reports.
 */
package com.sun.rtsjx;

import com.sun.management.GarbageCollectorMXBean;
import com.sun.management.GcInfo;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.realtime.AbsoluteTime;
import javax.realtime.Clock;

import sun.management.MXBeanSupport;

public class RealtimeMemoryManagerImpl extends MXBeanSupport implements RealtimeMemoryManagerMXBean {
  public String getDescription() {
    return "Summary of RTGC behavior";
  }

  private static final boolean debug = false;
  private static RealtimeMemoryManagerImpl _instance;
  static MBeanServer mbs;
  public static final boolean OLD_CODE = false;
  private static native void registerNatives();
  static {
    registerNatives();
    mbs = null;
  }

  /**
   * Can be called repeatedly: the instance is built and reset only once, and registration is tried
   * again on each call until an MBean server exists; any exception is printed, not thrown.
   */
  static void init() {
    try {
      if (_instance == null) {
        _instance = new RealtimeMemoryManagerImpl();
        _instance.reset();
      }
      if (mbs == null) {
        ArrayList mbservers = MBeanServerFactory.findMBeanServer(null);
        if (mbservers.size() != 0) {
          mbs = (MBeanServer) mbservers.get(0);

          Runtime.getRuntime().availableProcessors();
          ObjectName name = new ObjectName("realtime.rtgc:type=Summary");
          mbs.registerMBean(_instance, name);
          CriticalThreadsImpl.init(mbs);
          ImportantThreadsImpl.init(mbs);
          JRTSDebugImpl.init(mbs);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private RealtimeMemoryManagerImpl() {
    super(RealtimeMemoryManagerMXBean.class);
  }

  public static RealtimeMemoryManagerImpl getInstance() {
    init();
    return _instance;
  }

  public long getCPUTime() {
    GcInfo gcinfo = updateInfo();
    if (gcinfo == null)
      return 0;

    return ((Number) gcinfo.get("Cost")).longValue();
  }

  native static long getCurrentCPUTime0();
  native static int getMaxPriority0();
  native static int getLastCycleOverhead0();
  native static int getLastGCOverhead0();
  native static long getCycleCPUTime0();

  native static void reset0();

  static long lastCPUTime = 0;
  static AbsoluteTime lastTimestamp = new AbsoluteTime();

  /**
   * Reports CPU share since the previous call. clockTime is in nanoseconds (the millisecond
   * difference times 1,000,000 plus the nanosecond difference), and lastTimestamp and lastCPUTime
   * move forward so the next call measures from here. For example, a CPU delta of 20,000,000 over
   * a clock delta of 100,000,000 gives 20.
   */
  public int getCurrentPercentageCPU() {
    int value = 0;
    try {
      long lastMillis = lastTimestamp.getMilliseconds();
      long lastNanos = lastTimestamp.getNanoseconds();

      Clock.getRealtimeClock().getTime(lastTimestamp);
      long currentCPUTime = getCurrentCPUTime0();

      AbsoluteTime now = Clock.getRealtimeClock().getTime();
      long millis = now.getMilliseconds();
      long nanos = now.getNanoseconds();
      long clockTime = (millis - lastMillis) * 1000000 + (nanos - lastNanos);
      long cpuTime = currentCPUTime - lastCPUTime;
      lastCPUTime = currentCPUTime;
      value = (int) (100 * (cpuTime / (double) clockTime));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return value;
  }

  public int getLastGCPercentageCPU() {
    int value = 0;
    try {
      // Like the two getters below, this returns 0 when updateInfo has no GcInfo yet; any
      // exception, such as a missing item name, is printed and 0 is returned.
      GcInfo gcinfo = updateInfo();
      if (gcinfo == null)
        return 0;

      return ((Number) gcinfo.get("TemporaryPercentageCPU")).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return value;
  }

  public int getLastCyclePercentageCPU() {
    int value = 0;
    try {
      GcInfo gcinfo = updateInfo();
      if (gcinfo == null)
        return 0;

      return ((Number) gcinfo.get("RecentPercentageCPU")).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return value;
  }

  public long getCycleCPUTime() {
    long value = 0;
    try {
      GcInfo gcinfo = updateInfo();
      if (gcinfo == null)
        return 0;

      return ((Number) gcinfo.get("Cost")).longValue();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return value;
  }

  long resetCPUTime = 0;
  AbsoluteTime resetTimestamp = new AbsoluteTime();
  /**
   * Measures against resetTimestamp and resetCPUTime, which reset sets, so the window keeps
   * growing until the next reset; a CPU delta larger than the clock delta is reported as 100
   * rather than above it.
   */
  public int getLongTermPercentageCPU() {
    int value = 0;
    try {
      long lastMillis = resetTimestamp.getMilliseconds();
      long lastNanos = resetTimestamp.getNanoseconds();

      long currentCPUTime = getCurrentCPUTime0();

      AbsoluteTime now = Clock.getRealtimeClock().getTime();
      long millis = now.getMilliseconds();
      long nanos = now.getNanoseconds();
      long clockTime = (millis - lastMillis) * 1000000 + (nanos - lastNanos);
      long cpuTime = currentCPUTime - resetCPUTime;
      if (cpuTime > clockTime) // cap at 100 percent
        return 100;

      value = (int) (100 * (cpuTime / (double) clockTime));
    } catch (Exception e) {
      e.printStackTrace();
    }

    return value;
  }

  /**
   * Starts a new measuring window for the long-term CPU share and the allocation rate; the
   * allocation counter gets the same wrap check as in getRecentAllocationRate, so resetBytes and
   * later readings share one offset.
   */
  public void reset() {
    try {
      Clock.getRealtimeClock().getTime(resetTimestamp);
      resetCPUTime = getCurrentCPUTime0();
      resetMillis = System.currentTimeMillis();
      long total_now = getAllocatedBytes();
      // A reading below the previous one is taken as a counter wrap, and 65536 to the fourth
      // power, that is 2 to the 64th, is added to the running offset.
      if (total_now < prevBytes) {
        currentOffset += 65536.0f * 65536.0f * 65536.0f * 65536.0f;
      }
      prevBytes = total_now;
      resetBytes = total_now + currentOffset;
      reset0();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  static GarbageCollectorMXBean RTGCMXBean;
  static GcInfo lastGcInfo;
  static long lastCount;

  /**
   * Looks up the first listed collector bean once, then re-reads its last GcInfo only when the
   * collection count has changed. Because lastCount starts at -1, the first call fetches the info
   * unless the count is itself -1; in that case null is returned until the count changes.
   */
  static GcInfo updateInfo() {
    if (RTGCMXBean == null) {
      RTGCMXBean = (GarbageCollectorMXBean) ManagementFactory.getGarbageCollectorMXBeans().get(0);
      lastCount = -1;
    }
    long count = RTGCMXBean.getCollectionCount();
    if (count != lastCount) {
      lastCount = count;
      lastGcInfo = RTGCMXBean.getLastGcInfo();
    }
    return lastGcInfo;
  }

  static int AllocatedBytesID = FullyConcurrentGarbageCollector.getParameterID("TotalAllocations");
  public GcInfo getLastGcInfo() {
    return updateInfo();
  }


  static int NonFragmentedMemoryID = FullyConcurrentGarbageCollector.getParameterID("NonFragmentedBytes");
  static int FragmentedMemoryID = FullyConcurrentGarbageCollector.getParameterID("FragmentedBytes");
  static int CurrentFreeBytesID = FullyConcurrentGarbageCollector.getParameterID("CurrentFreeBytes");
  static {
    // This block must stay after the parameter ID fields: static initialisers run in text order,
    // and init calls reset, which reads AllocatedBytesID, so an earlier block would see that ID
    // still 0.
    init();
  }

  public long getCurrentNonFragmentedBytes() {
    return FullyConcurrentGarbageCollector.get(NonFragmentedMemoryID);
  }

  public long getCurrentFragmentedBytes() {
    return FullyConcurrentGarbageCollector.get(FragmentedMemoryID);
  }

  public long getAllocatedBytes() {
    return FullyConcurrentGarbageCollector.get(AllocatedBytesID);
  }

  float resetBytes = 0;
  long resetMillis = System.currentTimeMillis();
  float currentOffset = 0;
  long prevBytes = 0;
  /**
   * Bytes allocated per millisecond since reset, adjusted for counter wrap; in the same millisecond
   * as reset, the time taken counts as one millisecond.
   */
  public long getRecentAllocationRate() {
    long now = System.currentTimeMillis();
    long total_now = getAllocatedBytes();
    if (total_now < prevBytes) {
      currentOffset += 65536.0f * 65536.0f * 65536.0f * 65536.0f;
    }
    prevBytes = total_now;
    // Example: 5,000,000 bytes allocated over 1,000 ms since reset gives 5,000.
    return (long) ((total_now + currentOffset - resetBytes) / Math.max(1, now - resetMillis));
  }
}
