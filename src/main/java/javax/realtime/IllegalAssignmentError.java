package javax.realtime;

/**
 * This error is raised when a reference assignment breaks the memory-area rules.
 */
public class IllegalAssignmentError extends Error {

    /* Build a new error object with all fields initialized to their default values.
     */
    public IllegalAssignmentError() {
	super();
    }    
    
    /* Build a new IllegalAssignmentError. The details of the error are given in reason.
    */
    public IllegalAssignmentError(String reason) {
	super(reason);
    }

}
