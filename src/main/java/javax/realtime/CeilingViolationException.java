/*
 * Carries the caller's priority and the ceiling it broke, both readable through getters; the
 * no-argument and reason-only constructors leave both at 0.
 */
package javax.realtime;

public class CeilingViolationException extends IllegalThreadStateException {

    int callerPriority;
    int ceiling;

    CeilingViolationException() {
	this(0, 0);
    }

    CeilingViolationException(String reason) {
	this(reason, 0, 0);
    }

    CeilingViolationException(int callerPriority, int ceiling) {
        this.callerPriority = callerPriority;
	this.ceiling = ceiling;
    }

    CeilingViolationException(String reason, int callerPriority, int ceiling){
	super(reason);
	this.callerPriority = callerPriority;
	this.ceiling = ceiling;
    }


    public int getCeiling() {
	return ceiling;
    }

    public int getCallerPriority() {
	return callerPriority;
    }
}
