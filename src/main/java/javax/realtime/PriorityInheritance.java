package javax.realtime;

/**
 * Synchronization using the Priority Inheritance protocol.
 */
public class PriorityInheritance extends MonitorControl {
    
    /**
     * This constructor is used to create the unique instance of
     * PriorityInheritance.
     */
    private PriorityInheritance() { }
    
    /**
     * Gets the single instance of <code>PriorityInheritance</code>.
     *
     * @return the unique instance of <code>PriorityInheritance</code> class.
     */
    public static PriorityInheritance instance() {
        return _instance;
    }
    /**
     * Set once in the static initializer, so instance() always returns the same non-null object.
     */
    private static PriorityInheritance _instance;
    
    
    static {
        _instance = new PriorityInheritance();
    }
    
}
