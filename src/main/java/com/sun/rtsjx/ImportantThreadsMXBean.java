/*
 * Declares management operations for the collector's priority, worker, allocation-threshold and
 * timing parameters; ImportantThreadsImpl implements each by passing a parameter id to the
 * collector.
 */
package com.sun.rtsjx;

public interface ImportantThreadsMXBean {
    public String getDescription();
/**
 *    Get the current value of the dynamic RTGC priority parameters...
* 
*/
    public int getNormalPriority();

    /**
     * Writes the configured normal priority; getNormalPriority reads a separate current-prefixed
     * parameter.
     */
    public void changeNormalPriority(int newNormalPriority);

    public int getNormalWorkers();

    public void changeNormalWorkers(int newNormalWorkers);

    /**
     * Has no change method; the implementation reads the MaxCPUs parameter.
     */
    public int getBoostedWorkers();

    
    public int getBoostedPriority();

    public void changeBoostedPriority(int newBoostedPriority);

    public long getSlidingBoostedModeAllocations();

    public void changeSlidingBoostedModeAllocations(long newAllocation);

    public long getBoostedMinFreeBytes();

    public void setBoostedMinFreeBytes(long newBoostedMinFree);

    public long getBoostedSlideFactor();

    public void setBoostedSlideFactor(long newBoostedSlide);

    public long getBoostedSafetyMargin();

    public void setBoostedSafetyMargin(long newBoostedSafetyMargin);

    public long getSlidingNormalModeAllocations();

    public void changeSlidingNormalModeAllocations(long newNormalSlidingAllocations);

    public long getNormalMinFreeBytes();

    public void setNormalMinFreeBytes(long newNormalMinFree);

    public long getNormalSlideFactor();

    public void setNormalSlideFactor(long newNormalSlide);

    public long getNormalSafetyMargin();

    public void setNormalSafetyMargin(long newNormalSafetyMargin);


    public long getAllocatedBytes();

    /**
     * Average bytes per millisecond since construction or the last reset, not a windowed rate.
     */
    public long getRecentAllocationRate();

    public long getTotalTimeBoosted();

    public long getLongestTimeBoosted();

    public long getLongestTimeWithAllocationBlocked();

    public long getTotalTimeWithAllocationBlocked();

// resets the max listed above as well
    public void reset();
}
