/*
 * Exposes, as a management bean under realtime.debug, a switch between deterministic and debugging
 * thread-dump behaviour backed by the RTSJDisableAtomicThreadDump collector parameter. Writes go
 * through DisabledStackTrace, which sets the parameter to 1 or 0; reads query the parameter
 * directly.
 */
package com.sun.rtsjx;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import sun.management.MXBeanSupport;

public class JRTSDebugImpl extends MXBeanSupport implements JRTSDebugMXBean {
	static JRTSDebugImpl instance;

	/**
	 * Registration failures are printed, not rethrown.
	 */
	static void init(MBeanServer mbeanServer) {
		try {
			instance = new JRTSDebugImpl();
			ObjectName objname =
				new ObjectName("realtime.debug:type=JRTSDebug");
			
			mbeanServer.registerMBean(instance, objname);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public JRTSDebugImpl() {
	     super(JRTSDebugMXBean.class);

  }
	public String getDescription() {
		return "Parameters balancing deterministic behavior and debugging functionality";
	}

   private static int RTSJDisableAtomicThreadDumpID = FullyConcurrentGarbageCollector.getParameterID("RTSJDisableAtomicThreadDump");

	public boolean isDeterministicMode() {
		// Any nonzero value counts as deterministic, so a value other than 0 or 1 set elsewhere
		// still reads true.
		return 0 != FullyConcurrentGarbageCollector.get(RTSJDisableAtomicThreadDumpID);
	}
	public void setDeterministicMode(boolean newValue) {
		if (newValue) activateDeterministicMode();
		else activateDebuggingMode();
	}

	public String getModeInfo() {
		if (isDeterministicMode()) return "Deterministic mode (dummy stack traces, non atomic thread states)";
		return "Debugging mode... subject to jitter";
	}

    public void activateDebuggingMode() {
	 DisabledStackTrace.activateOriginalStackTraceMode();
    }


    public void activateDeterministicMode() {
	 DisabledStackTrace.activateDeterministicStackTraceMode();
    }

}
