package javax.realtime;

public class OneShotTimer extends Timer {
  /**
   * OneShotTimer constructor. Creates a one shot timer to release a event
   * handler when this timer expires. The timer uses the clock associated
   * with <code>time</code>.
   *
   * @param time the initial time at which the timer releases the event
   *	         handler
   * @param handler the event handler to be released
   */
	public OneShotTimer(HighResolutionTime time, AsyncEventHandler handler){
	  	// A null time passes a null clock instead of dereferencing time; the superclass then
	  	// decides how to treat the nulls.
	  	this(time, time == null ? null : time.clock, handler);
  }

  /**
   * OneShotTimer constructor,
   *
   * @see OneShotTimer#OneShotTimer(HighResolutionTime, AsyncEventHandler)
   */
  public OneShotTimer(HighResolutionTime time, Clock clock,
		      AsyncEventHandler handler){
	  // Validation of time, clock and handler is left to Timer.
	  super(time, clock, handler);
  }
}
