/*
 * Abstract base whose subclasses report preemption latency as a RelativeTime.
 */
package javax.realtime;

public abstract class GarbageCollector {

    public abstract RelativeTime getPreemptionLatency();
}
