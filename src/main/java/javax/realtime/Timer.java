/*
 * Provides an abstract real-time timer event whose scheduling, starting, stopping, enabling and
 * fire-time queries are carried out by native methods bound in the static initializer. The Java
 * side keeps only the clock, the initial time and the destroyed and enabled flags; after destroy()
 * every public method that checks the flag throws IllegalStateException. The constructor validates
 * the time, picks a clock, initializes the native timer, adds the handler and schedules the first
 * firing. Timers allocated in heap memory are also kept in a shared static Vector until they are
 * destroyed.
 */
package javax.realtime;

import java.util.Vector;

public abstract class Timer extends AsyncEvent
{
  
  private static native void registerTimerNatives();

  private static native void initTimerClass();

  private native void initTimer(boolean isPeriodic);

  private native void start0(boolean asyncRegistration);

  private native void reschedule0(long milliseconds, int nanoseconds, boolean isAbsolute);

  private native boolean stop0();

  private native void destroy0();

  private native void enable0(boolean enable);

  private native boolean isRunning0();

  private native void  getFireTime0(AbsoluteTime destination);
  
  static {
    registerTimerNatives();
    initTimerClass();
  }
  
  
  /**
   * Created lazily by the first heap-allocated timer; stays null while only timers in other memory
   * areas exist.
   */
  static Vector _heap_timers = null; // heap-allocated timers; a timer is removed from the vector when it is destroyed
  
  
  protected Timer(HighResolutionTime time,Clock clock,AsyncEventHandler handler)
  {
    _handler = handler;
    _handler = null;
    
    if(clock == null)
      _clock = Clock.getRealtimeClock();
    else
      _clock = clock;
    
    if(time == null)
      _time = new RelativeTime(0,0);
    else
    {
      // Only a RelativeTime is checked here, so RelativeTime(-1, 0) throws while any AbsoluteTime
      // is accepted.
      if(time instanceof RelativeTime &&
         (time.getMilliseconds() < 0 ||
          time.getNanoseconds()< 0 ))
        throw new IllegalArgumentException();
      
      _time = time;
    }
    
    _destroyed = false;
    
    // The native timer is created, with the periodic flag taken from the runtime type, before the
    // handler is added and before reschedule passes it the start time.
    initTimer(this instanceof PeriodicTimer);
    
    if(handler != null)
      addHandler(handler);
    
    // A null time was replaced by RelativeTime(0, 0) above, so this call always reaches
    // reschedule0 with isAbsolute false unless an AbsoluteTime was given.
    reschedule(_time);
    
    try
  	{
  		if (MemoryArea.getMemoryArea(this) == HeapMemory.instance())
  		{
  			if (_heap_timers == null)
  			{
  				try {
					// Allocating through HeapMemory places the shared Vector in heap memory,
					// whatever area the constructor runs in.
					_heap_timers = 
						(Vector) HeapMemory.instance().newInstance(Vector.class);
				} catch (InstantiationException e) {
					e.printStackTrace();
				}
  			}
  			_heap_timers.add(this);
  		}
  	}
  	catch(IllegalAccessException iae)
  	{
  		iae.printStackTrace();
  	}  
  }
  
  public ReleaseParameters createReleaseParameters()
    throws IllegalStateException
  {
    if(_destroyed)
      throw new IllegalStateException();
    
    return new AperiodicParameters();
  }
  
  
  
  public void disable()
  {
    if(_destroyed)
      throw new IllegalStateException();

    // The native call happens only on a real state change, so repeated disable() or enable() calls
    // are no-ops.
    if (_enable) {
      _enable = false;
      
      enable0(false);
    }
  }
  
  public void enable()
  {
    if(_destroyed)
      throw new IllegalStateException();

    if (!_enable) {
      _enable = true;
      
      enable0(true);
    }
  }
  
  public void destroy()
  {
    synchronized(this)
      {
	if(_destroyed)
	  throw new IllegalStateException();
	
	// The flag is set under the lock, so a concurrent or repeated destroy() throws instead of
	// stopping and destroying the native timer twice.
	_destroyed = true;
	stop0();
      }
    
    destroy0();
    
  	if (MemoryArea.getMemoryArea(this) == HeapMemory.instance())
  	_heap_timers.remove(this);
  }
  
  public void fire()
  {
    throw new UnsupportedOperationException();
  }
  
  public Clock getClock()
  {
    if(_destroyed)
      throw new IllegalStateException();
    
    return _clock;
  }
  
  
  public AbsoluteTime getFireTime()
  {
    return getFireTime(null);
  }
  
  public AbsoluteTime getFireTime(AbsoluteTime destination)
  {
    if(_destroyed)
      throw new IllegalStateException();
    
    if (destination == null)
      {
        // With no destination, a new AbsoluteTime on the timer's own clock is allocated; otherwise
        // the caller's object is filled in place and returned.
        destination = new AbsoluteTime(_clock);
      }
    
    getFireTime0(destination);
    
    return destination;
  }
  
  
  public boolean isRunning()
  {
    if(_destroyed)
      throw new IllegalStateException();
    else
      return isRunning0();
  }
  
  public void reschedule(HighResolutionTime pTime)
  {
    if (_destroyed)
      throw new IllegalStateException();
    
    // A null time is silently ignored, leaving the current schedule unchanged.
    if (pTime != null)
      reschedule0(pTime.getMilliseconds(),
		  pTime.getNanoseconds(),
		  pTime instanceof AbsoluteTime);
  }
  
  public void start()
  {
    start(false);
  }
  
  public void start(boolean asyncRegistration)
  {
    if(_destroyed)
      throw new IllegalStateException();

    start0(asyncRegistration);
  }
  
  public boolean stop()
  {
    if(_destroyed)
      throw new IllegalStateException();
    
      return stop0();
  }
  
  private long _timerId;
  private Clock _clock;
  protected HighResolutionTime _time;
  boolean _destroyed;
  boolean _enable = true;  
  
  private AsyncEventHandler _handler;
  
  public void bindTo(String s)
  {
    throw new UnsupportedOperationException();
  }
  
}
