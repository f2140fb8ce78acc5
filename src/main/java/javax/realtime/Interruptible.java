package javax.realtime;

/**
 * Logic that AsynchronouslyInterruptedException.doInterruptible runs, and the action taken when
 * that logic is interrupted.
 */
public interface Interruptible {
    /**
     * Called with the exception that interrupted run.
     */
    public void interruptAction(AsynchronouslyInterruptedException exception);

    /**
     * Declares the exception so the logic can let an interrupt pass out of run.
     */
    public void run(AsynchronouslyInterruptedException exception)
	throws AsynchronouslyInterruptedException;
}
