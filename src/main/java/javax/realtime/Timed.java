package javax.realtime;

public class Timed extends AsynchronouslyInterruptedException {

	static class TimedWrapper extends AsyncEventHandler implements Interruptible {

		Timed aie;

		Interruptible wrapped;

		TimedWrapper(Timed aie) {
			this.aie = aie;
			// Runs at the highest priority so the wrapped logic starts, and the timer is armed,
			// without being delayed by other handlers.
			this.setSchedulingParameters(new PriorityParameters(
					PriorityScheduler.instance().getMaxPriority()));
		}

		void setLogic(Interruptible logic) {
			wrapped = logic;
		}

		public void run(AsynchronouslyInterruptedException exception)
				throws AsynchronouslyInterruptedException {
			// Re-arms the timer with the current time on each run, so a value passed to resetTime
			// takes effect on the next run.
			aie.timer.reschedule(aie.time);
			aie.timer.start();
			try {
				wrapped.run(exception);
			} finally {
				// Clearing wrapped in finally lets doInterruptible accept new logic even when the
				// run throws; when it was interrupted, interruptAction may still need it, and
				// doInterruptible clears it once the logic has ended.
				aie.timer.stop();
				if (!aie.happened(false))
					wrapped = null;
			}
		}

		public void interruptAction(AsynchronouslyInterruptedException exception) {
			aie.timer.stop();
			wrapped.interruptAction(exception);
			wrapped = null;
		}

		// handler of the timer; fires aie when the time is up
		public void handleAsyncEvent() {
			try {
				// Anything thrown while firing is discarded, so nothing propagates out of the
				// timer's handler.
				aie.fire();
			} catch (Throwable t) {
			}
		}
	}

	OneShotTimer timer;

	TimedWrapper wrapper;

	HighResolutionTime time;

	public Timed(HighResolutionTime time) {
		if (time == null)
			throw new IllegalArgumentException();
		wrapper = new TimedWrapper(this);
		timer = new OneShotTimer(time, time.clock, wrapper);
		this.time = time;
	}

	public boolean doInterruptible(Interruptible logic) {
		if (logic == null)
			throw new IllegalArgumentException();
		synchronized (lock) {
			// Only one logic at a time: this returns false while an earlier one is still set.
			if (wrapper.wrapped != null)
				return false;
			wrapper.setLogic(logic);
		}
		try {
			return super.doInterruptible(wrapper);
		} finally {
			wrapper.wrapped = null;
		}
	}

	public void resetTime(HighResolutionTime time) {
		// A null time is ignored, leaving the previous one in place.
		if (time == null)
			return;
		this.time = time;
	}

}
