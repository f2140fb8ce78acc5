/*
 * Checked exception with an optional reason message.
 */
package javax.realtime;

public class DuplicateFilterException extends Exception {

    public DuplicateFilterException() {
        super();

    }

    public DuplicateFilterException(String reason) {
	super(reason);
    }

}
