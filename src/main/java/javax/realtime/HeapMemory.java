package javax.realtime;

/**
 * This is the MemoryArea class for objects that live in the Heap.  There is
 * exactly one instance of this class, accessed using instance().
 */

public final class HeapMemory extends javax.realtime.MemoryArea {

    public static HeapMemory instance() {
	return heap;
    }

    private static HeapMemory heap;
    
    static {
	heap = new HeapMemory();
    }

    // initialize a memory area of size 0
    private HeapMemory() {
        // The heap instance is created with size 0, and type 1 identifies it as heap memory.
        super(0L);
	memoryType = 1;
    }
}
