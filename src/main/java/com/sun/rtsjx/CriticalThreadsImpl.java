/*
 * Exposes the collector's settings for critical threads as a management bean. init creates one
 * instance, keeps it in the static field and registers it under the realtime.rtgc CriticalThreads
 * name. Each getter or setter forwards straight to FullyConcurrentGarbageCollector, so the bean
 * keeps no settings of its own.
 */
package com.sun.rtsjx;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import sun.management.MXBeanSupport;

/**
 * Management view of the collector's settings for critical threads, those at a priority above
 * the critical boundary.
 */
public class CriticalThreadsImpl extends MXBeanSupport
                        implements CriticalThreadsMXBean {
    static CriticalThreadsImpl instance;

    /**
     * A failure, whether building the name or registering, is printed and swallowed. Because
     * instance is assigned before registerMBean, it can be set even when the server never received
     * the bean.
     */
    static void init(MBeanServer mbeanServer) {
        try {
            instance = new CriticalThreadsImpl();
            ObjectName objname = new ObjectName("realtime.rtgc:type=CriticalThreads");
            mbeanServer.registerMBean(instance, objname);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CriticalThreadsImpl() {
        super(CriticalThreadsMXBean.class);
    }

    public String getDescription() {
        return "Summary for threads at a priority higher than the RTGC critical boundary";
    }

    public int getCriticalBoundary() {
        return FullyConcurrentGarbageCollector.getCriticalBoundary();
    }

    /**
     * Unlike the other settings, the boundary is changed through the collector's instance rather
     * than through a static method.
     */
    public void setCriticalBoundary(int newBoundary) {
        FullyConcurrentGarbageCollector.getInstance().setCriticalBoundary(newBoundary);
    }

    /**
     * Read-only here: the bean declares no setter for the critical priority.
     */
    public int getCriticalPriority() {
        return FullyConcurrentGarbageCollector.getCriticalPriority();
    }

    public long getCriticalReservedBytes() {
        return FullyConcurrentGarbageCollector.getCriticalReservedBytes();
    }

    public void setCriticalReservedBytes(long newReservedBytes) {
        FullyConcurrentGarbageCollector.setCriticalReservedBytes(newReservedBytes);
    }
}
