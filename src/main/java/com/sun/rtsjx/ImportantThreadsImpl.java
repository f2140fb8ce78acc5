/*
 * Exposes the realtime garbage collector's tuning parameters and statistics as a management bean
 * registered under the realtime.rtgc domain. Each parameter's numeric id is looked up by name
 * once, in a static field, and every getter or setter passes that id to the collector's get or
 * set. Several getters read a current-prefixed parameter while the matching change method writes a
 * different, unprefixed one. The only local state is the allocation-rate baseline, kept by
 * getRecentAllocationRate and reset, which both apply the same counter wrap check.
 */
package com.sun.rtsjx;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import sun.management.MXBeanSupport;

public class ImportantThreadsImpl extends MXBeanSupport
                        implements ImportantThreadsMXBean  {
     static ImportantThreadsImpl instance;


     /**
      * Creates the singleton and registers it; any failure, including an already registered name,
      * is printed and swallowed, so instance may be set even when registration fails.
      */
     static void  init(MBeanServer mbeanServer ) {
        try {
              instance = new ImportantThreadsImpl();
              ObjectName objname = new ObjectName("realtime.rtgc:type=NonCriticalThreads");
              mbeanServer.registerMBean(instance, objname);
       } catch(Exception e) {
             e.printStackTrace();
       }
           
    }

    /**
     * Field initializers run before this body, so resetBytes replaces its 0 default with the
     * counter at construction and the first rate is measured from creation; resetMillis comes from
     * its own initializer just before.
     */
    public ImportantThreadsImpl() {
           super(ImportantThreadsMXBean.class);
           resetBytes = getAllocatedBytes();
    }

    public String getDescription() {
            return "Summary for threads at a priority higher than the default RTGC priority";
    }

    /**
     * Reads the currentNormalPriority parameter, not the NormalPriority parameter that
     * changeNormalPriority writes; the long value is narrowed to int.
     */
    public int getNormalPriority()                          {
          return (int)FullyConcurrentGarbageCollector.get(currentNormalPriorityID);
	  
   }

     /**
      * Parameter ids are resolved by name at class initialization; an id of 0 means the collector
      * reported no such parameter.
      */
     static int currentNormalPriorityID =
                FullyConcurrentGarbageCollector.getParameterID("currentNormalPriority");


    static int NormalPriorityID = 
                FullyConcurrentGarbageCollector.getParameterID("NormalPriority");

    public void changeNormalPriority(int newNormalPriority) {
          FullyConcurrentGarbageCollector.set(NormalPriorityID, newNormalPriority);
	  
   }

   /**
    * Reads currentBoostedPriority, while changeBoostedPriority writes the separate BoostedPriority
    * parameter.
    */
   public int getBoostedPriority()                          {
          return (int)FullyConcurrentGarbageCollector.get(currentBoostedPriorityID);
	  
   }

     static int currentBoostedPriorityID = 
                FullyConcurrentGarbageCollector.getParameterID("currentBoostedPriority");

    static int BoostedPriorityID =
                FullyConcurrentGarbageCollector.getParameterID("BoostedPriority");

    public void changeBoostedPriority(int newBoostedPriority) {
          FullyConcurrentGarbageCollector.set(BoostedPriorityID, newBoostedPriority);
	  
   }
    
    /**
     * Boosted workers map to the MaxCPUs parameter and normal workers to StartCPUs;
     * getNormalWorkers reads currentNormalWorkers instead.
     */
    static int BoostedWorkersID = 
                FullyConcurrentGarbageCollector.getParameterID("MaxCPUs");


    static int NormalWorkersID =
                FullyConcurrentGarbageCollector.getParameterID("StartCPUs"); 

    static int currentNormalWorkersID = 
                FullyConcurrentGarbageCollector.getParameterID("currentNormalWorkers");

    public int getNormalWorkers() {
          return (int)FullyConcurrentGarbageCollector.get(currentNormalWorkersID);
	  
   }

    public void changeNormalWorkers(int newNormalWorkers) {
          FullyConcurrentGarbageCollector.set(NormalWorkersID, newNormalWorkers);
	  
   }

    public int getBoostedWorkers()                                 {
          return (int)FullyConcurrentGarbageCollector.get(BoostedWorkersID);
	  
   }

     /**
      * Sliding allocations, minimum free bytes, slide factor and safety margin each come in a
      * boosted and a normal variant, read and written through the same id.
      */
     public long getSlidingBoostedModeAllocations()                                      {
          return FullyConcurrentGarbageCollector.get(SlidingBoostedModeAllocationsID);
	  
     }

     static int SlidingBoostedModeAllocationsID = 
                FullyConcurrentGarbageCollector.getParameterID("SlidingBoostedModeAllocations");

    public void changeSlidingBoostedModeAllocations(long newAllocation)                                      {
          FullyConcurrentGarbageCollector.set(SlidingBoostedModeAllocationsID, newAllocation);
	  
   }
    public long getBoostedMinFreeBytes()                                    {
          return FullyConcurrentGarbageCollector.get(BoostedMinFreeBytesID);
	  
    }

    static int BoostedMinFreeBytesID =
                FullyConcurrentGarbageCollector.getParameterID("BoostedMinFreeBytes");

    public void setBoostedMinFreeBytes(long newBoostedMinFree)                                    {
          FullyConcurrentGarbageCollector.set(BoostedMinFreeBytesID, newBoostedMinFree);
	  
    }

    public long getBoostedSlideFactor()                                    {
          return FullyConcurrentGarbageCollector.get(BoostedSlideFactorID);
	  
    }

    static int BoostedSlideFactorID = 
                FullyConcurrentGarbageCollector.getParameterID("BoostedSlideFactor");

    public void setBoostedSlideFactor(long newBoostedSlide)                                    {
          FullyConcurrentGarbageCollector.set(BoostedSlideFactorID, newBoostedSlide);
	  
   }

    public long getBoostedSafetyMargin()                                      {
          return FullyConcurrentGarbageCollector.get(BoostedSafetyMarginID);
	  
   }

    static int BoostedSafetyMarginID = 
                FullyConcurrentGarbageCollector.getParameterID("BoostedSafetyMargin");

    public void setBoostedSafetyMargin(long newBoostedSafetyMargin)                                      {
          FullyConcurrentGarbageCollector.set(BoostedSafetyMarginID, newBoostedSafetyMargin);
	  
   }

    public long getSlidingNormalModeAllocations()                                      {
          return FullyConcurrentGarbageCollector.get(SlidingNormalModeAllocationsID);
	  
   }

    static int SlidingNormalModeAllocationsID =
                FullyConcurrentGarbageCollector.getParameterID("SlidingNormalModeAllocations");

    public void changeSlidingNormalModeAllocations(long newNormalSlidingAllocations)                                      {
          FullyConcurrentGarbageCollector.set(SlidingNormalModeAllocationsID, newNormalSlidingAllocations);
	  
   }

     public long getNormalMinFreeBytes()                                      {
          return FullyConcurrentGarbageCollector.get(NormalMinFreeBytesID);
	  
   }

    static int NormalMinFreeBytesID = 
                FullyConcurrentGarbageCollector.getParameterID("NormalMinFreeBytes");

    public void setNormalMinFreeBytes(long newNormalMinFree)                                      {
          FullyConcurrentGarbageCollector.set(NormalMinFreeBytesID, newNormalMinFree);
	  
   }

     public long getNormalSlideFactor()                                      {
          return FullyConcurrentGarbageCollector.get(NormalSlideFactorID);
	  
   }

    static int NormalSlideFactorID = 
                FullyConcurrentGarbageCollector.getParameterID("NormalSlideFactor");

    public void setNormalSlideFactor(long newNormalSlide)                                      {
          FullyConcurrentGarbageCollector.set(NormalSlideFactorID, newNormalSlide);
	  
   }

     public long getNormalSafetyMargin()                                      {
          return FullyConcurrentGarbageCollector.get(NormalSafetyMarginID);
	  
   }

    static int NormalSafetyMarginID =
                FullyConcurrentGarbageCollector.getParameterID("NormalSafetyMargin");

    public void setNormalSafetyMargin(long newNormalSafetyMargin)                                      {
          FullyConcurrentGarbageCollector.set(NormalSafetyMarginID, newNormalSafetyMargin);
	  
   }

     /**
      * Reads the RealtimeAllocations counter, the input to both the rate calculation and its reset
      * baseline.
      */
     public long getAllocatedBytes() {
          return FullyConcurrentGarbageCollector.get(AllocatedBytesID);
     }

     static int AllocatedBytesID =
                FullyConcurrentGarbageCollector.getParameterID("RealtimeAllocations");

     /**
      * Rate baseline: resetBytes is the counter plus wrap offset at the last reset, resetMillis
      * the wall-clock time of that reset, currentOffset grows by 2^64 per detected wrap, and
      * prevBytes is the last sample used to detect one.
      */
     float resetBytes = 0;
     long resetMillis = System.currentTimeMillis();
     float currentOffset = 0.0f;
     long prevBytes = 0;
     /**
      * Average rate since the last reset, not a sliding window. Example: resetBytes 1000 at 10 ms,
      * counter 6000 at 60 ms, no wrap gives (6000 + 0 - 1000) / 50 = 100. A sample below the
      * previous one is taken as a wrap and adds 2^64 to the offset first.
      */
     public long getRecentAllocationRate() { // bytes/millisecond
        long ms = System.currentTimeMillis();
        long v = getAllocatedBytes();
        if (v < prevBytes) {
            currentOffset += 1.8446744E19F; // 2^64
        }
        prevBytes = v;
        // Float arithmetic: keeps about 7 significant digits. In the same millisecond as the reset,
        // the time taken counts as one millisecond.
        return (long)((v + currentOffset - resetBytes)/Math.max(1, ms - resetMillis));
     }

     /**
      * These times are read-only here; reset clears only the two longest-time values, so the
      * totals keep accumulating.
      */
     public long getTotalTimeBoosted() {
          return FullyConcurrentGarbageCollector.get(TotalTimeBoostedID);
     }

     static int TotalTimeBoostedID =
                FullyConcurrentGarbageCollector.getParameterID("TotalTimeBoosted");

     public long getLongestTimeBoosted()               {
          return FullyConcurrentGarbageCollector.get(LongestTimeBoostedID);
    }

     static int LongestTimeBoostedID =
                FullyConcurrentGarbageCollector.getParameterID("LongestTimeBoosted");

    public long getLongestTimeWithAllocationBlocked()                    {
          return FullyConcurrentGarbageCollector.get(LongestTimeWithAllocationBlockedID);
   }

     static int LongestTimeWithAllocationBlockedID =
                FullyConcurrentGarbageCollector.getParameterID("LongestTimeWithAllocationBlocked");

    public long getTotalTimeWithAllocationBlocked() {
          return FullyConcurrentGarbageCollector.get(TotalTimeWithAllocationBlockedID);
    }

     static int TotalTimeWithAllocationBlockedID =
                FullyConcurrentGarbageCollector.getParameterID("TotalTimeWithAllocationBlocked");

    /**
     * Repeats the wrap check before taking the new baseline so a wrap since the last sample is not
     * lost; the baseline includes the offset so later rate calls subtract like for like.
     */
    public void reset() {
        long ms = System.currentTimeMillis();
        long v = getAllocatedBytes();
        if (v < prevBytes) {
            currentOffset += 1.8446744E19F; // 2^64
        }
        prevBytes = v;
        resetBytes = v + currentOffset;
        resetMillis = ms;
        FullyConcurrentGarbageCollector.set(LongestTimeBoostedID, 0);
        FullyConcurrentGarbageCollector.set(LongestTimeWithAllocationBlockedID, 0);
    }
}
