/*
 * Declares what a scheduler needs from a schedulable Runnable. It has accessors for its scheduler
 * and its scheduling, release, memory and processing-group parameters, plain setters, and
 * boolean-returning setIfFeasible variants for changing parameter combinations. addToFeasibility,
 * removeFromFeasibility and addIfFeasible manage the object's place in its scheduler's feasibility
 * analysis.
 */
package javax.realtime;

public interface Schedulable extends Runnable {
	boolean addIfFeasible();

	boolean addToFeasibility();

	MemoryParameters getMemoryParameters();

	ProcessingGroupParameters getProcessingGroupParameters();

	ReleaseParameters getReleaseParameters();

	Scheduler getScheduler();

	SchedulingParameters getSchedulingParameters();

	boolean removeFromFeasibility();

	/**
	 * The setIfFeasible overloads differ only in which parameter kinds they cover; each reports
	 * its outcome through its boolean result.
	 */
	boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory);

	boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory,
			ProcessingGroupParameters group);

	boolean setIfFeasible(ReleaseParameters release,
			ProcessingGroupParameters group);

	boolean setIfFeasible(SchedulingParameters sched,
			ReleaseParameters release, MemoryParameters memory);

	boolean setIfFeasible(SchedulingParameters sched,
			ReleaseParameters release, MemoryParameters memory,
			ProcessingGroupParameters group);

	void setMemoryParameters(MemoryParameters memory);

	boolean setMemoryParametersIfFeasible(MemoryParameters memory);

	void setProcessingGroupParameters(ProcessingGroupParameters group);

	boolean setProcessingGroupParametersIfFeasible(
			ProcessingGroupParameters group);

	void setReleaseParameters(ReleaseParameters release);

	boolean setReleaseParametersIfFeasible(ReleaseParameters release);

	void setScheduler(Scheduler sched);

	/**
	 * Replaces the scheduler together with all four parameter kinds in one call.
	 */
	void setScheduler(Scheduler sched, SchedulingParameters schedParam,
			ReleaseParameters releaseParam, MemoryParameters memoryParam,
			ProcessingGroupParameters pgParam);

	void setSchedulingParameters(SchedulingParameters sched);

	boolean setSchedulingParametersIfFeasible(SchedulingParameters sched);

}
