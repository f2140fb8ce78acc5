package javax.realtime;

/**
 * A (milliseconds, nanoseconds) duration tied to a clock. Two-operand operations need the very
 * same Clock object, compared by identity, and the constructors map a null clock to the realtime
 * clock.
 */
public class RelativeTime extends HighResolutionTime {

    /** Creates a new relative time object with the values representing
     *	(0 ms, 0 ns).
     *
     *	@post The <i>(milliseconds, nanoseconds)</i>-pair is normalized
     *	to conform to the given requirements for the values. The clock
     *	association of the new object is the real-time clock.
     */
    public RelativeTime() {
	this(0L, 0, null);
    }		

    /** Creates a new relative time object with the values representing
     *  (0 ms, 0 ns), and with the given clock association. 
     *
     *	@param clock The clock associated with the new object.
     *
     *  @post The <i>(milliseconds, nanoseconds)</i>-pair is normalized
     *  to conform to the given requirements for the values. The clock
     *  association of the new object is given by the <i>clock</i> argument.
     */
    public RelativeTime(Clock clock) {
	this(0L, 0, clock);
    }

    /** Creates a new relative time object with the given
     *  <i>(milliseconds, nanoseconds)</i> values, and with the realtime clock.
     *
     *	@param millis The milliseconds of the value to be represented. 
     *	@param nanos The nanoseconds of the value to be represented. 
     *
     *  @post The <i>(milliseconds, nanoseconds)</i>-pair is normalized
     *  to conform to the given requirements for the values. The clock
     *  association of the new object is the real-time clock.
     */
    public RelativeTime(long millis, int nanos) {
	this(millis, nanos, null);
    }

    /** Creates a new relative time object with the given
     *  <i>(milliseconds, nanoseconds)</i> values, and with the given clock
     *  association.
     *
     *	@param millis The milliseconds of the value to be represented.
     *	@param nanos The nanoseconds of the value to be represented.
     *	@param clock The clock associated with the new object.
     *
     *  @post The <i>(milliseconds, nanoseconds)</i>-pair is normalized
     *  to conform to the given requirements for the values. The clock
     *  association of the new object is given by the <i>clock</i> argument.
     */
    public RelativeTime(long millis, int nanos, Clock clock) {
	// The fields are set before normalize() so it can adjust them in place. A pair it cannot
	// normalize raises IllegalArgumentException.
	milliseconds = millis;
	nanoseconds = nanos;
	if (clock == null) {
            this.clock = Clock.getRealtimeClock();
        }
	else {
            this.clock = clock;
         }
	
	if (!normalize()) {
            throw new IllegalArgumentException();
        }
    }

    /** Makes a duplicate of the
     *  relative time with milliseconds and nanoseconds values and clock
     *  association of the given object.
     *
     *	@param time The time to be cloned.
     *
     *	@post The <i>(milliseconds, nanoseconds)</i>-pair and the clock 
     *	association of the new object are the same as in the <i> time</i>
     *	argument.
     *
     *	@throws IllegalArgumentException if the argument is <i>null</i>.
     */
    public RelativeTime(RelativeTime time) {
	// Copies the fields as they are, without calling normalize().
	if(time == null) {
            throw new IllegalArgumentException();
        }
	milliseconds = time.milliseconds;
	nanoseconds = time.nanoseconds;
	clock = time.clock;
    }

    /** Creates a new relative time object with the the milliseconds and
     *  nanoseconds values of the provided relative time object, but with the 
     *  provided clock object altering the clock association.  If the clock 
     *  object is null then the new object's clock will be associatd with the
     *  real-time clock.
     *
     *  @param time The Relative time object from which the relative time value
     *  is taken.
     *  @param clock The clock associated with the new object.
     *
     *  @post The <i>(milliseconds, nanoseconds)</i>-pair of the new object is 
     *  the same as in the <i> time</i> argument.
     *
     *	@throws IllegalArgumentException if the <i>time</i> argument is 
     *  <i>null</i>.
     */
    public RelativeTime(RelativeTime time, Clock clock) {
	if(time == null) {
            throw new IllegalArgumentException();
        }
	// The values are copied without normalizing; only the clock can differ from the source.
	milliseconds = time.milliseconds;
	nanoseconds = time.nanoseconds;
	if (clock == null) {
            this.clock = Clock.getRealtimeClock();
        }
	else {
            this.clock = clock;
         }
    }

    /** Returns absolute time value based on the time in <i>this</i>
     *	time object and relative to the given clock.
     *
     *	@param clock The clock to use to calculate the absolute time.
     *
     *	@return new absolute time object representing the corresponding
     *	absolute time.
     *
     *	@post The value of <i>this</i> is unchanged. 
     * 
     *	@see #absolute(javax.realtime.Clock, javax.realtime.AbsoluteTime)
     */
    public AbsoluteTime absolute(Clock clock) {
	return absolute(clock, null);
    }

    /** Writes the absolute time value based on the time in <i>this</i>  
     *	object and relative to the given clock to the given
     *	object, and returns the reference to that object.
     *
     *	@param clock The clock to use.
     *	@param dest The object in which to write the absolute time. 
     *
     *	@return A reference to the absolute time object representing
     *	the corresponding absolute time. If the <i>dest</i> argument is not
     *	<i>null</i>, the return value is a reference to that object.
     *	If the argument is <i>null</i>, a new <i>AbsoluteTime</i>
     *	object is returned.
     *
     *	@post The value of <i>this</i> is unchanged. 
     */
    public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
	if(clock == null) {
            clock = Clock.getRealtimeClock();
        }
	
	// A new dest is tied to the clock in use. A supplied dest is written into directly.
	if(dest == null) {
            dest = new AbsoluteTime(0, 0, clock);
        }

	// Any previous value of dest is overwritten with the clock's current time, and the sum is then
	// formed in place.
	clock.getTime(dest);

	RelativeTime relToTime = null;

	// relative() keeps the numbers and only changes the clock association, so a differing clock
	// does not alter the duration added.
	if (this.clock != clock)
	    relToTime = relative(clock);
	else
	    relToTime = this;

        // For example, a clock reading of (1000 ms, 0 ns) and this value of (250 ms, 0 ns) leave
        // dest at (1250 ms, 0 ns).
        dest.add(relToTime, dest);
        return dest;
    }

    /** Adds the given time <i>(millis, nanos)</i> to <i>this</i>
     *	relative time and returns a new relative time object that has
     *  the same clock association as <i> this</i>.
     *
     *	@param millis The milliseconds part of the amount to be added.
     *	@param nanos The nanoseconds part of the amount to be added.
     *
     *	@return The sum of this relative time and the given values.
     *	<i>(this.getMilliseconds()+millis,this.getNanoseconds+nanos)</i>.
     *
     *	@post The value of <i>this</i> is unchanged. The return value has
     *	a <i>(milliseconds, nanoseconds)</i>-pair with the same value as 
     *	the result of adding the millis and nanos values to the <i>this
     *	</i> value. 
     *	@see #add(javax.realtime.RelativeTime) 
     *	@see #add(long, int, javax.realtime.RelativeTime)
     *	@see #add(javax.realtime.RelativeTime, javax.realtime.RelativeTime)
     */
    public RelativeTime add(long millis, int nanos) {
	return add(millis, nanos, null);
    }

    /** Writes the sum of this relative time and the given values
     *	<i>(this.getMilliseconds()+millis,this.getNanoseconds()+nanos)</i>
     *  to the object passed as a parameter. If the dest parameter is null, 
     *  the method allocates a new RelativeTime object with the clock 
     *  association of the 'this' RelativeTime. The 
     *  method returns with the dest reference.
     *
     *	@param millis The milliseconds part of the amount to be added.
     *	@param nanos The nanoseconds part of the amount to be added.
     *	@param dest The object in which to write the result. 
     *
     *	@return A reference to the RelativeTime dest object that contains 
     *  the result of the add.
     *
     *	@post The value of <i>this</i> is unchanged. The return value has
     *	a <i>(milliseconds, nanoseconds)</i>-pair with the same value as 
     *	the result of adding the millis and nanos values to the <i>this
     *	</i> value.
     *	@see #add(javax.realtime.RelativeTime) 
     *	@see #add(long, int)
     *	@see #add(javax.realtime.RelativeTime, javax.realtime.RelativeTime)
     */
    public RelativeTime add(long millis, int nanos, RelativeTime dest) {
	if (dest == null) {
            // A new dest takes this object's clock. A supplied dest keeps its own clock.
            dest = new RelativeTime(0, 0, clock); 
        }
	return (RelativeTime)add_impl(millis, nanos, dest);
    }

    /** 
     *  Adds the fields <i>(milliseconds, nanoseconds)</i> of the provided
     *  RelativeTime time object to
     *	<i>this</i> object's milliseconds and nanoseconds fields and returns a
     *  new RelativeTime object containing the result. The new object will
     *  have the same clock association as <i>this</i>.
     *  
     *	@return The sum of this relative time and the given time object.
     *
     *	@param time The Relative Time object to be add to 'this' Relative time 
     *  object.
     *
     *  @throws IllegalArgumentException if the provided <i>time</i> parameter
     *  is <i>null</i> or refers to a <i>RelativeTime</i> object associated
     *  with a different clock than the 'this' <i>RelativeTime</i> object.
     *
     *	@post The value of <i>this</i> is unchanged. The return 
     *  value has a <i>(milliseconds, nanoseconds)</i>-pair with the same 
     *  value as the result of adding the milliseconds and nanoseconds values 
     *  of the RelativeTime <i>time</i> parameter to the values of <i>this
     *	</i> value.
     *	@see #add(long, int)
     *	@see #add(long, int, javax.realtime.RelativeTime)
     *	@see #add(javax.realtime.RelativeTime, javax.realtime.RelativeTime)
     */
    public RelativeTime add(RelativeTime time) {
	return add(time, null);
    }

    /** Add the value of the provided RelativeTime object to this 
     *	RelativeTime object and write the resulting value to the optional
     *  dest object.  
     *
     *  @param time the RelativeTime object to be added to this RelativeTime object.
     *
     *  @param dest The RelativeTime object where the sum is stored.  If a valid reference 
     *  is provided, the result of the addition is stored in the referenced object.  If a 
     *  null reference is specified, the method will allocate a new RelativeTime object 
     *  to store the result.
     *
     *  @return A reference to the object where the resulting sum has been stored.  If 
     *  the dest paramter is valid, the return value is a reference to the dest object.
     *  If the dest parameter is null, the method has allocated a new 
     *  RelativeTime object to hold the resulting sum. 
     *
     *  @post The values of the <i>time</i> parameter and of the 'this' object are 
     *  unchanged.
     *
     *	@throws IllegalArgumentException if <i>time</i> is <i>null</i> or is associated with
     *	a different clock than the 'this' object.
     *	
     *	@see #add(long, int)
     *	@see #add(long, int, javax.realtime.RelativeTime)
     *	@see #add(javax.realtime.RelativeTime)
     */
    public RelativeTime add(RelativeTime time, RelativeTime dest) {
	if (time == null) {
            throw new IllegalArgumentException();
        }
	// Identity comparison: two distinct Clock objects fail even if they read the same time.
	if (time.clock != clock) {
            throw new IllegalArgumentException();
        }

	// A supplied dest is not checked against this clock.
	if (dest == null)
	    dest = new RelativeTime(0,0, clock); 
	return (RelativeTime)add_impl(time.getMilliseconds(), 
				      time.getNanoseconds(), dest);
	
    }

    /**
     * Adds this relative time to the given absolute time, writing the
     * result back into that absolute time object.
     *
     * @param time The absolute time to add this interarrival time to.
     *
     * @throws IllegalArgumentException if <i>time</i> is <i>null</i>.
     */
    public void addInterarrivalTo(AbsoluteTime time)
    {
	if(time == null) {
            throw new IllegalArgumentException();
        }

	// time is both operand and result, so its value is advanced by this duration in place.
	time.add(this,time);
    }

    /**
     *  Returns a copy of this object as the interarrival time.
     *  
     *  @return A new RelativeTime object with the value of this object.
     *
     *  @post The value of the 'this' object has not been changed
     *  by the execution of this method.
     */
    public RelativeTime getInterarrivalTime() {
        // The copy comes from clone(), not from a constructor.
        return (RelativeTime)clone();
    }

    /**
     * Returns the interarrival time held by this object.
     *
     *   If the optional parameter is non-null, do not allocate 
     *   to create the result object. Use the parameter to hold
     *   the result and return that value.
     *
     * @param dest - Used to hold the result instead of allocating space.
     *
     * @return a new copy of this object if dest is null, otherwise dest
     *           holding the values and clock of this object.
     *
     * @post If dest is null, the result is a new RelativeTime object that
     *       contains the value of the this object.
     *       If dest is not null, the result is a reference to the RelativeTime
     *       object that was specified as dest.  That object will contain 
     *       the value of this object.
     */
    public RelativeTime getInterarrivalTime(RelativeTime dest) {
        // A null dest gets a new object through the copy constructor, which does not normalize
        // either.
        if(dest== null) {
            return new RelativeTime(this);
        }

        // The fields are overwritten directly, without normalize(), and dest also takes this
        // object's clock.
        dest.milliseconds = this.milliseconds;
        dest.nanoseconds = this.nanoseconds;
        dest.clock = this.clock;
        return dest;
    }

    /**
     * Create a new RelativeTime object with the same millisecond and 
     * nanosecond values as <i>this</i> object, but associated with the 
     * provided clock object.  If the provided clock object is <i>null</i>, 
     * the new RelativeTime is associated with the realtime clock.
     *
     * @param clock A clock to associate with the new RelativeTime object.
     * @return A reference to the new RelativeTime object.
     * @post The value of <i>this</i> is unchanged.
     *
     * @see #relative(javax.realtime.Clock, javax.realtime.RelativeTime)
     */    
    public RelativeTime relative(Clock clock) {
	return relative(clock, null);
    }

    /** Changes the clock association of the given relative time object
     *  to the given clock and writes the values of <i>this</i> 
     *  to it. If the given object is <i>null</i>, a new relative time
     *  object is created and returned.
     * 
     *	@param clock The new clock association of the relative time.
     *
     *	@param dest The object in which to write the relative  time.
     *
     *	@return Reference to the relative time whose clock association
     *	is changed. If the <i>dest</i> parameter is not <i>null</i>,
     *	the return value is a reference to that object. Otherwise it is
     *	a reference to a new <i>RelativeTime</i> object.
     *
     *  @post The milliseconds and nanoseconds of the 
     *  provided RelativeTime <i>dest</i> object and the 'this' object
     *  are the same.
     */
    public RelativeTime relative(Clock clock, RelativeTime dest) {
	if (clock == null) {
            clock = Clock.getRealtimeClock();
        }

	if(dest == null) {
            dest = new RelativeTime(0, 0, clock);
        }
        else {
	    // Only the clock association changes; the numbers are copied, not converted.
	    dest.clock = clock;
        }

	dest.milliseconds = this.milliseconds;
	dest.nanoseconds = this.nanoseconds;

        return dest;
    }

    /**
     * Returns a reference to a new relative time object. That object
     * value is the value of <i>this</i> relative time subtracted by the
     * given amount. The clock association of the result is the same as
     * for this object.
     *
     * @param time A reference to the relative time object representing
     * the subtrahend.
     *
     * @return Difference of this relative time and the argument.
     * <i>(this.getMilliseconds()-time.getMilliseconds(),
     * this.getNanoseconds-time.getNanoseconds())</i>.
     *
     * @post The value of <i>this</i> is unchanged. The value of the argument
     * is unchanged.
     *
     * @see #subtract(javax.realtime.RelativeTime, javax.realtime.RelativeTime)
     */
    public RelativeTime subtract(RelativeTime time) {
	return subtract(time, null);
    }

    /** Subtracts the value of the given relative time object from this relative
     * time object.  The result is written to the object referenced by the dest
     * argument and returned from the method.  If the optional <i>dest</i>
     * argument is <i>null</i> then a new relative time object is allocated
     * to store the difference.  A reference to that object is returned from
     * this method.
     *
     * @param time The object to subtract from the <i>this</i> object.
     * @param dest The object that will get the result of the subtraction
     *
     * @return
     *  A reference to a relative time object that contains the difference
     *  between the <i>this</i> object and the <i>time</i> object.  In
     *  particular if the <i>dest</i> argument is not <i>null</i>, the return
     *  value will be the <i>dest</i> reference.  If the
     *  <i>dest</i> argument was <i>null</i>, the return value is a reference
     *  to a new relative time object that contains the difference.
     *
     * @see #subtract(javax.realtime.RelativeTime)
     */
    public RelativeTime subtract(RelativeTime time, RelativeTime dest) {
	if (time == null) {
            throw new IllegalArgumentException();
        }
	// The same identity rule as in add applies.
	if (time.clock != clock) {
            throw new IllegalArgumentException();
        }
	// A supplied dest is used as it is, including its clock.
	if (dest == null) {
            dest = new RelativeTime(0, 0, clock); 
        }

 	return (RelativeTime)subtract_impl(time.getMilliseconds(), 
					 time.getNanoseconds(), dest);
	
    }


    /** Returns the string which includes the milliseconds and nanoseconds 
     *	value of this object.
     *
     *	@post The value of <i>this</i> is unchanged.
     */
    public String toString() {
	// The value of these instance variables might be changed.
        String m = String.valueOf(milliseconds);
        String n = String.valueOf(nanoseconds);
	// For 12 ms and 500 ns this yields "(12 ms, 500 ns)".
	return new String("(" + m + " ms, " + n + " ns)");
    }


    void highResWait(java.lang.Object obj) throws InterruptedException
    {
        // Negative parts are rejected. A zero value means an untimed Object.wait() on obj, which
        // requires the caller to hold obj's monitor, and it returns at once when obj is null. Any
        // other value goes to relwait0.
        if((milliseconds < 0) || (nanoseconds < 0)) {
            throw new IllegalArgumentException();
        }
        if((milliseconds == 0) && (nanoseconds==0)) {
            if (obj != null) {
                obj.wait();
            }
        }
        else {
            relwait0(obj,milliseconds,nanoseconds);
        }
    }
	
    void highResWait(Clock ck,java.lang.Object obj) throws
			 InterruptedException
    {
        // A non-realtime clock takes the same checks inline. Either way relwait0 receives the same
        // milliseconds and nanoseconds, so the clock does not change the duration waited.
        if(ck != null && ck!= Clock.getRealtimeClock() ) {
            if((milliseconds < 0) || (nanoseconds < 0)) {
                throw new IllegalArgumentException();
            }
            if((milliseconds == 0) && (nanoseconds==0)) {
                if (obj != null) {
                    obj.wait();
                }
            }
            else {
                relwait0(obj,milliseconds,nanoseconds);
            }
        }
        else {
            highResWait(obj);
        }
    }
}
