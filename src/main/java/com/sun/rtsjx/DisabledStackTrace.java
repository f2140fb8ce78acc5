package com.sun.rtsjx;

/**
 * Switches the RTSJDisableAtomicThreadDump parameter between the original
 * (debugging) stack trace mode and the deterministic stack trace mode.
 * The switch is driven by the real time debugging bean.
 */

public class DisabledStackTrace {

	public static void canBeEnabledWithRealtimeDebugBean() {}
	/**
	 * Parameter ids are looked up once, when the class initializes; an id of 0 means the VM has no
	 * parameter of this name.
	 */
	static int RTSJDisableAtomicThreadDumpID =
			FullyConcurrentGarbageCollector.getParameterID("RTSJDisableAtomicThreadDump");

	static void activateOriginalStackTraceMode() {
		// A value of 0 turns atomic thread dumps back on, so stack traces are real but subject to
		// jitter.
		FullyConcurrentGarbageCollector.set(RTSJDisableAtomicThreadDumpID, 0l);
	}

	static void activateDeterministicStackTraceMode() {
		FullyConcurrentGarbageCollector.set(
			RTSJDisableAtomicThreadDumpID, 1); // deterministic mode
	}

}
