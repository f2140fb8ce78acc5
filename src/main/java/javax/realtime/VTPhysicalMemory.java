/*
 * Provides a scoped memory area backed by mapped physical memory. Every constructor funnels into
 * one of two constructors that record the requested size and base (IMPLICIT_BASE when none is
 * given) and call initialize. That method runs the security checks, turns the type into a
 * PhysicalMemoryRequest and maps it only when the request's mapper accepts physical memory. The
 * mapped flag gates enter and every joinAndEnter overload. A FinalizerObject created after mapping
 * unmaps and releases the range once it is finalized.
 */
package javax.realtime;

import com.sun.rtsjx.PhysicalMemoryRequest;

public class VTPhysicalMemory extends ScopedMemory 
{

	private long requested_size;
	
	private long base;
	
	/**
	 * Marks that the caller gave no base, which also skips the range security check in initialize.
	 */
	static final int IMPLICIT_BASE = -1;
	
   /******
    * constructors: just like linear
    */
    public VTPhysicalMemory(Object type, long size) {
		this(type, IMPLICIT_BASE, size, null);
    } 
    public VTPhysicalMemory(Object type, long base, long size) {
		this(type, base, size, null);
    }    
    public VTPhysicalMemory(Object type, SizeEstimator est) {
		this(type, IMPLICIT_BASE, est, null);
    } 
    public VTPhysicalMemory(Object type, long base, SizeEstimator est) {
		this(type, base, est, null);
    }    
    public VTPhysicalMemory(Object type, long size, Runnable r) {
		this(type, IMPLICIT_BASE, size, r);
    } 
    public VTPhysicalMemory(Object type, long base, long size, Runnable r) {
		super(size, r);
		this.requested_size = size;
		this.base = base;
		initialize(type);
    }    
    public VTPhysicalMemory(Object type, SizeEstimator est, Runnable r) {
		this(type, IMPLICIT_BASE, est, r);
	} 
    public VTPhysicalMemory(Object type, long base, SizeEstimator est, Runnable r) {
		super(est, r);
		// The estimate is read once here and kept as the size reported by size().
		this.requested_size = est.getEstimate();
		this.base = base;
		initialize(type);
    }        
  

    
    
    
    private FinalizerObject finalizer;
    
    /**
     * A separate object performs the cleanup. The area references it only through the finalizer
     * field, so it becomes unreachable no later than the area does.
     */
    static class FinalizerObject {
	    private PhysicalMemoryRequest request;
		private VTPhysicalMemory memory;
		FinalizerObject(VTPhysicalMemory m, PhysicalMemoryRequest r) {
			this.memory = m;
			this.request = r;		
		}
		protected void finalize() throws Throwable {
			super.finalize();
			
			this.memory .mapped = false;

			if (request != null) {
				// The address and length are read before unmap() is called, then passed on to
				// release the scoped physical memory.
				long addr = request.get_addr();
				long len = request.get_len();
		    	request.unmap();
		    	memory.releaseScopedPhysicalMemory(addr, len);
			}
		}
	}
    
    private void initialize(Object type) {
		super.memoryType = 5;
		RealtimeSecurity s =
		    RealtimeSystem.getSecurityManager();
		if(s != null) {
		    s.checkAccessPhysical();
		    // The general physical-access check always runs when a security manager exists; the
		    // range check needs an explicit base.
		    if (this.base != IMPLICIT_BASE) {
		    	s.checkAccessPhysicalRange(this.base, this.requested_size);
		    }
		}
		PhysicalMemoryRequest request =
			PhysicalMemoryRequest.parseType(type, this.base, this.requested_size, false);
		// On this early return no FinalizerObject is created and mapped stays false.
		if (!request.get_mapper().isCompatibleWithPhysicalMemory()) {
			// left unmapped; enter and joinAndEnter will refuse this area
			return;
		}
		request.set_addr(initScopedPhysicalMemory(this.requested_size));
		request.map();    	
		// The flag is set only after map() returns, so a failure during mapping leaves the area
		// unusable.
		mapped = true;
		finalizer = new FinalizerObject(this, request);
	}
    
    
    boolean mapped = false;
    public void enter() {
    	if (!mapped) throw new IllegalStateException();
    	super.enter();
    }
    public void enter(Runnable r) {
    	if (!mapped) throw new IllegalStateException();
    	super.enter(r);
    }
    
    
    public void joinAndEnter() throws InterruptedException {    	
    	if (!mapped) throw new IllegalStateException();

    	if(attachedRunnable != null) {
	    	// Passes -1 and 0 as the time, the same values the Runnable-only overload uses.
	    	this.joinAndEnter0(-1, 0, this.attachedRunnable);
		}
	
		else throw new IllegalArgumentException("MemoryArea did not have a Runnable attached");
    }

    public void joinAndEnter(HighResolutionTime pTime) throws InterruptedException {
    	if (!mapped) throw new IllegalStateException();
    	if(attachedRunnable != null) {
		    // A null pTime fails here with NullPointerException once the Runnable check has
		    // passed.
		    AbsoluteTime converted = pTime.convertToThreadAllocatedAbsolute();
		    this.joinAndEnter0(converted.milliseconds,
		    		converted.nanoseconds,
		    		this.attachedRunnable);
		}
		else throw new IllegalArgumentException("MemoryArea did not have a Runnable attached");	
    }

    public void joinAndEnter(Runnable pLogic) throws InterruptedException {
    	if (!mapped) throw new IllegalStateException();
    	if(pLogic == null) 
	    throw new NullPointerException();
	
    	this.joinAndEnter0(-1,0,pLogic);
    }

    public void joinAndEnter(Runnable pLogic,
			     HighResolutionTime pTime) throws InterruptedException {
    	if (!mapped) throw new IllegalStateException();
		if(pLogic == null)
		    throw new NullPointerException();
	    AbsoluteTime converted = pTime.convertToThreadAllocatedAbsolute();
	    this.joinAndEnter0(converted.milliseconds,
	    		converted.nanoseconds,
	    		pLogic);
	
    }

    public String toString() {
    	return new String("(VTPhysicalMemory) " + super.toString());
    }
    /**
     * Returns the size recorded at construction, whether it came from a number or from an
     * estimate.
     */
    public long size() {
    	return requested_size;
    }
    
}
