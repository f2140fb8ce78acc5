/*
 * A RealtimeThread that also implements ServerThread; it adds nothing but a generated thread name.
 */
package javax.realtime;

import com.sun.rtsjx.ServerThread;

/////////////////////////////////////////////////////////////////////
//////////////////// class RealtimeServerThread /////////////////////
/////////////////////////////////////////////////////////////////////
class RealtimeServerThread extends RealtimeThread implements ServerThread {

    public RealtimeServerThread(SchedulingParameters _scheduling,
				ReleaseParameters _release,
				MemoryParameters _memory,
				MemoryArea _area,
				ProcessingGroupParameters _group,
				Runnable _logic)
    {
	// The suffix comes from AsyncEventHandler's counter, so server threads and handlers share one
	// number sequence.
	super(_scheduling, _release, _memory, _area, _group, _logic,
	      "RealtimeServerThread-" + AsyncEventHandler.nextAsyncEventHandlerNum());
    }

}
