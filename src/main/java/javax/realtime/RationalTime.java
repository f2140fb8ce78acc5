/*
 * Holds an interval of milliseconds and nanoseconds split into frequency equal parts. The
 * constructors set the interval before the frequency. getInterarrivalTime divides both fields by
 * the frequency to give the length of one part.
 */
package javax.realtime;

public class RationalTime extends RelativeTime
{
	private int frequency;
	
	public RationalTime( 
			   int       freq
			 ) {
		// Defaults the interval to 1000 ms, so each part lasts 1000/freq ms.
		this( freq, 1000, 0);		
	}	
		
	public RationalTime( 
			   int           freq, 
			   long          millis, 
			   int           nanos
			 ) {
				
		set(millis, nanos);		
		setFrequency(freq);

		if (!normalize()) {
			throw new IllegalArgumentException();
		}

	}
	
	public RationalTime( 
			   int           freq, 
			   RelativeTime  time
			 ) {
		
		if ( time == null) {
			throw new IllegalArgumentException();
		}
		
		this.set( time.getMilliseconds(), time.getNanoseconds());		
		this.clock = time.getClock();		
		
		setFrequency(freq);
	}
	
	
	public void addInterarrivalTo(
		   AbsoluteTime		   time
		 ) {
		 
		if (time ==null) {
			throw new IllegalArgumentException();
		}
		
		time.add( this.getInterarrivalTime(), time);
	}
	
	public int getFrequency( ) {
		return this.frequency;
	}
	
	public RelativeTime getInterarrivalTime( ) {
		
		return getInterarrivalTime( null);
	}
	
	public RelativeTime getInterarrivalTime(
		   RelativeTime       dest
		 ) {
		 
		if ( dest == null ) {
			dest = new RelativeTime();
		}
		
		// The leftover milliseconds are carried into nanoseconds: 1000 ms, 0 ns at frequency 3
		// gives 333 ms and 0/3 + 1*1000000/3 = 333333 ns.
		dest.set( this.milliseconds / this.frequency, 
				  (int)(this.nanoseconds / this.frequency + this.milliseconds % this.frequency * 1000000L / this.frequency)
				);
		
		return dest;
	}
	
	void set( RationalTime source) {	
		this.milliseconds = source.milliseconds;
		this.nanoseconds = source.nanoseconds;
		this.clock = source.clock;
		this.frequency = source.frequency;
	}
	
	
	public void set(long millis, int nanos) 	{
		if ((millis < 0) || (nanos < 0)) {
			throw new IllegalArgumentException();
		}
		super.set(millis, nanos);
	}
	
	/**
	 * Rejecting zero and negative values keeps the divisions in getInterarrivalTime from dividing
	 * by zero.
	 */
	public void setFrequency(int frequency) {		
		if ( frequency > 0) {
			this.frequency = frequency;
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public String toString() {
	    return  new String("(" + frequency + ", " + milliseconds + " ms, " + nanoseconds + " ns)");
	}
	
	public void set(HighResolutionTime time) {
		
		// The check needs the exact same class, so a subclass instance is rejected too.
		if ( time.getClass( ) != this.getClass( ) )
			throw new ClassCastException();
		
		set( (RationalTime) time);
	}
	
}
