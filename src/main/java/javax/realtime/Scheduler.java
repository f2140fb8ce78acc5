/*
 * Base for scheduling policies, with a process-wide default scheduler plus abstract feasibility
 * and release operations. Here the package-private getDefault methods return null and the accept
 * hooks do nothing, so a subclass that keeps them gets no defaults and ignores parameter changes.
 */
package javax.realtime;

public abstract class Scheduler {
	private static Scheduler defaultScheduler;

	public static Scheduler getDefaultScheduler() {
		// Lazily installs the priority scheduler singleton; after setDefaultScheduler(null), the
		// next call installs it again.
		if (defaultScheduler == null) {
			defaultScheduler = PriorityScheduler.instance();
		}
		return defaultScheduler;
	}

	public static void setDefaultScheduler(Scheduler scheduler) {
		// The permission check runs only when a realtime security manager is installed; without
		// one, any caller may replace the default.
		RealtimeSecurity security = RealtimeSystem.getSecurityManager();
		if (security != null) {
			security.checkSetScheduler();
		}
		defaultScheduler = scheduler;
	}

	protected Scheduler() {
	}

	abstract protected boolean addToFeasibility(Schedulable schedulable);

	abstract public void fireSchedulable(Schedulable schedulable);

	abstract public String getPolicyName();

	abstract public boolean isFeasible();

	abstract protected boolean removeFromFeasibility(Schedulable schedulable);

	abstract public boolean setIfFeasible(Schedulable schedulable,
			ReleaseParameters release, MemoryParameters memory);

	abstract public boolean setIfFeasible(Schedulable schedulable,
			ReleaseParameters release, MemoryParameters memory,
			ProcessingGroupParameters pg);

	abstract public boolean setIfFeasible(Schedulable schedulable,
			SchedulingParameters scheduling, ReleaseParameters release,
			MemoryParameters memory, ProcessingGroupParameters pg);

	// defaults of setParameters
	MemoryParameters getDefaultMemoryParameters() {
		return null;
	}

	ReleaseParameters getDefaultReleaseParameters() {
		return null;
	}

	SchedulingParameters getDefaultSchedulingParameters() {
		return null;
	}

	ProcessingGroupParameters getDefaultProcessingGroupParameters() {
		return null;
	}

	// setParameters
	void accept(MemoryParameters mp) {
	}

	void accept(ReleaseParameters rp) {
	}

	void accept(SchedulingParameters sp) {
	}

	void accept(ProcessingGroupParameters pp) {
	}

	void acceptPeriodicParameters(RelativeTime period, RelativeTime deadline) {
	}
}
