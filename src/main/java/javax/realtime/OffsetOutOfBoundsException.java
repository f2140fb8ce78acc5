/*
 * Unchecked exception whose two constructors pass straight to RuntimeException.
 */
package javax.realtime;

public class OffsetOutOfBoundsException extends RuntimeException{
	public OffsetOutOfBoundsException(){
		super();
	}
	public OffsetOutOfBoundsException(String s){
		super(s);
	}
}
