/*
 * Management interface of the critical-thread bean; getter and setter pairs become read-write
 * attributes, lone getters read-only.
 */
package com.sun.rtsjx;

public interface CriticalThreadsMXBean {
    public String getDescription();
    public int getCriticalBoundary();
    public void setCriticalBoundary(int newBoundary);
    public int getCriticalPriority();
    public long getCriticalReservedBytes();
    public void setCriticalReservedBytes(long newReservedBytes);
}
