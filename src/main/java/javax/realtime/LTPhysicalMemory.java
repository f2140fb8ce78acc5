/*
 * Scoped memory placed over a range of a chosen physical memory type. The constructor checks
 * access through the realtime security manager and builds a request from type, base and size. It
 * maps that request only when its mapper works with physical memory, and only then sets mapped.
 * Every entry method throws IllegalStateException while mapped is false and otherwise delegates to
 * ScopedMemory.
 */
package javax.realtime;

import com.sun.rtsjx.PhysicalMemoryRequest;

/**
 * Scoped memory over a range of memory of a given type. Like VTPhysicalMemory, it is usable only
 * once its request is mapped, which needs a mapper for physical memory.
 */
public class LTPhysicalMemory extends ScopedMemory {
    public LTPhysicalMemory(Object type, long size) {
	this(type, VTPhysicalMemory.IMPLICIT_BASE, size);
    }

    public LTPhysicalMemory(Object type, long base, long size) {
	super(size);
	// Type 5 marks scoped physical memory in MemoryArea's numbering.
	memoryType = 5;
	RealtimeSecurity s = RealtimeSystem.getSecurityManager();
	s.checkAccessPhysical();
	// The range check runs only for an explicit base; with IMPLICIT_BASE the request chooses the
	// location.
	if (base != VTPhysicalMemory.IMPLICIT_BASE) {
	    s.checkAccessPhysicalRange(base, size);
	}
	PhysicalMemoryRequest request = PhysicalMemoryRequest.parseType(type, base, size, false);
	if (request.get_mapper().isCompatibleWithPhysicalMemory()) {
	    // The address from initScopedPhysicalMemory for this size is set on the request before map
	    // is called.
	    request.set_addr(initScopedPhysicalMemory(size));
	    request.map();
	    mapped = true;
	}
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
	super.joinAndEnter();
    }

    public void joinAndEnter(HighResolutionTime time) throws InterruptedException {
	if (!mapped) throw new IllegalStateException();
	super.joinAndEnter(time);
    }

    public void joinAndEnter(Runnable logic) throws InterruptedException {
	if (!mapped) throw new IllegalStateException();
	super.joinAndEnter(logic);
    }

    public void joinAndEnter(Runnable logic, HighResolutionTime time) throws InterruptedException {
	if (!mapped) throw new IllegalStateException();
	super.joinAndEnter(logic, time);
    }
}
