/*
 * A no-heap realtime thread that is also a ServerThread. It adds nothing but its name, which is
 * numbered by the no-heap handler counter.
 */
package javax.realtime;

import com.sun.rtsjx.ServerThread;

/////////////////////////////////////////////////////////////////////
///////////////// class NoHeapRealtimeServerThread //////////////////
/////////////////////////////////////////////////////////////////////

class NoHeapRealtimeServerThread extends NoHeapRealtimeThread implements ServerThread {
    /**
     * Takes every superclass parameter except the name, which is always generated.
     */
    public NoHeapRealtimeServerThread(SchedulingParameters _scheduling,
				      ReleaseParameters _release,
				      MemoryParameters _memory,
				      MemoryArea _area,
				      ProcessingGroupParameters _group,
				      Runnable _logic)
    {
	// Served no-heap handlers take their numbers from the no-heap AsyncEventHandler counter.
	super(_scheduling, _release, _memory, _area, _group, _logic,
	      "NoHeapRealtimeServerThread-" + AsyncEventHandler.nextNoHeapAsyncEventHandlerNum());
    }
}
