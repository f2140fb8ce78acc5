package javax.realtime;

/**
 * Priority parameters with an importance, which decides between schedulables of equal priority
 * when the system is overloaded.
 */
public class ImportanceParameters extends PriorityParameters {
    int importance;

    public ImportanceParameters(int priority, int importance) {
	// PriorityParameters leaves both its native initialization and setPriority to this class.
	super(priority);
	// Native initialization must come before setPriority.
	initImportanceParameters(priority, importance);
	setPriority(priority);
	this.importance = importance;
    }

    public int getImportance() {
	return importance;
    }

    public void setImportance(int importance) {
	// Any int is accepted as an importance.
	this.importance = importance;
    }

    /**
     * The copy keeps the importance as well as the priority.
     */
    SchedulingParameters copy() {
	return new ImportanceParameters(priority, importance);
    }

    private native void initImportanceParameters(int priority, int importance);
}
