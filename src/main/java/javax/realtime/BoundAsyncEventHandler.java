/*
 * Handler that always calls bindHandler after the base constructor, not only when its memory area
 * differs from the creator's current one.
 */
package javax.realtime;

public class BoundAsyncEventHandler extends AsyncEventHandler {

    public BoundAsyncEventHandler() {
        this(null, null, null, null, null, false, null);
    }

    public BoundAsyncEventHandler(SchedulingParameters sp, 
				  ReleaseParameters rp,
				  MemoryParameters mp, 
				  MemoryArea m,
				  ProcessingGroupParameters pg, 
				  boolean noheap, 
				  Runnable logic) {
	super(sp, rp, mp, m, pg, noheap, logic);
	bindHandler();
    }

}
