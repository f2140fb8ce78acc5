package javax.realtime;

import com.sun.rtsjx.PhysicalMemoryRequest;

/**
 * Immortal memory over a range of memory of a given type. It is usable only once its request is
 * mapped, which needs a mapper for physical memory.
 */
public class ImmortalPhysicalMemory extends MemoryArea {
    public ImmortalPhysicalMemory(Object type, long size) {
	this(type, VTPhysicalMemory.IMPLICIT_BASE, size);
    }

    public ImmortalPhysicalMemory(Object type, long base, long size) {
	super(size);
	memoryType = 4;
	RealtimeSecurity s = RealtimeSystem.getSecurityManager();
	// The general permission is checked for every request, and the range only when a base is given
	// explicitly.
	s.checkAccessPhysical();
	if (base != VTPhysicalMemory.IMPLICIT_BASE) {
	    s.checkAccessPhysicalRange(base, size);
	}
	PhysicalMemoryRequest request = PhysicalMemoryRequest.parseType(type, base, size, false);
	// Immortal memory is never released, so the mapping is kept for good.
	if (request.get_mapper().isCompatibleWithPhysicalMemory()) {
	    request.map();
	    mapped = true;
	}
    }

    /**
     * Stays false when the mapper cannot handle physical memory, and then every enter throws
     * IllegalStateException.
     */
    boolean mapped = false;

    /**
     * Both entry forms refuse to run before the memory is mapped.
     */
    public void enter() {
	if (!mapped) throw new IllegalStateException();
	super.enter();
    }

    public void enter(Runnable r) {
	if (!mapped) throw new IllegalStateException();
	super.enter(r);
    }
}
