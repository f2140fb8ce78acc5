package javax.realtime;

/**
 * The single immortal memory area: objects allocated there live as long as the program.
 */
public final class ImmortalMemory extends javax.realtime.MemoryArea {
    public static ImmortalMemory instance() {
	return immortal;
    }

    private static ImmortalMemory immortal;

    static {
	// Created when the class loads, so instance() always returns the same object.
	immortal = new ImmortalMemory();
    }

    private ImmortalMemory() {
        // Type 2 identifies immortal memory; like the heap, it has no fixed size.
        super(0L);
	memoryType = 2;
    }
}
