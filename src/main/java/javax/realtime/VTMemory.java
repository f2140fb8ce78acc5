package javax.realtime;

/**
 * This memory area provides the ability to allocate objects from a variable
 * size memory area
 */
public class VTMemory extends ScopedMemory
{
    /**
     * Creates a new VTMemory instance with the specified initial size and
     * maximum size
     * @param pInitial the initial size, or minimum size of the memory area
     * @param pMaximum the maximum size
     * @exception IllegalArgumentException The initial size may not be greater
     * than the maximum size or the initial size may not be negative.
     */
    public VTMemory(long pInitial,long pMaximum)
    {
	// The scoped area is sized to the maximum. The initial size is only checked and recorded here.
	super(pMaximum);
	
	// These checks run after the superclass constructor, as Java requires. For example, (4096,
	// 1024) throws and (0, 1024) is accepted.
	if(pInitial > pMaximum)
	    throw new IllegalArgumentException("Initial size can't be greater " +
					       "than maximum size");
	
	if(pInitial < 0)
	    throw new IllegalArgumentException("Initial size can't be negative");
	
	initialSize = pInitial;
	maximumSize = pMaximum;
    }

    /**
     * Creates a new VTMemory instance with the specified initial size,
     * maximum size, and logic to be executed whenever a thread enters
     * or exits the memory area.
     * @param pInitial the initial size, or minimum size of the memory area
     * @param pMaximum the maximum size
     * @param logic specifies what logic should be executed when the memory
     * area is entered or exited.
     * @exception IllegalArgumentException The initial size may not be greater
     * than the maximum size or the initial size may not be negative.
     */
    public VTMemory(long pInitial,long pMaximum,Runnable logic)
    {
	super(pMaximum,logic);
	
	if(pInitial > pMaximum)
	    throw new IllegalArgumentException("Initial size can't be greater " +
					       "than maximum size");
	
	if(pInitial < 0)
	    throw new IllegalArgumentException("Initial size can't be negative");
	
	initialSize = pInitial;
	maximumSize = pMaximum;
    }

    /**
     * Creates a new VTMemory instance with the specified initial and
     * maximum size estimates.
     * @param estimatePrimarySize specifies the initial size, or minimum size of
     * the memory area
     * @param estimateMaximumSize specifies the maximum size.
     * @exception IllegalArgumentException The initial size may not be greater
     * than the maximum size or the initial size may not be negative.
     */
    public VTMemory(SizeEstimator estimatePrimarySize,
		    SizeEstimator estimateMaximumSize)
    {
	super(estimateMaximumSize);
	
	// Only the initial estimator is checked here. Both sizes are taken from getEstimate once, so
	// later changes to an estimator do not affect this area.
	if(estimatePrimarySize == null)
	    throw new IllegalArgumentException("null initial SizeEstimator");
	
	initialSize = estimatePrimarySize.getEstimate();
	maximumSize = estimateMaximumSize.getEstimate();
	
	if(initialSize > maximumSize)
	    throw new IllegalArgumentException("Initial size can't be greater " +
					       "than maximum size");
	
	if(initialSize < 0)
	    throw new IllegalArgumentException("Initial size can't be negative");
    }


    /**
     * Creates a new VTMemory instance with the specified initial and
     * maximum size estimates and logic to be executed whenever a thread enters
     * or exits the memory area.
     * @param estimatePrimarySize specifies the initial size, or minimum size of
     * the memory area
     * @param estimateMaximumSize specifies the maximum size.
     * @param pLogic specifies what logic should be executed when the memory
     * area is entered or exited.
     * @exception IllegalArgumentException The initial size may not be greater
     * than the maximum size or the initial size may not be negative.
     */
    public VTMemory(SizeEstimator estimatePrimarySize,
		    SizeEstimator estimateMaximumSize,Runnable pLogic)
    {
	// Here the maximum estimate is read first and passed to the superclass as a long, together
	// with the logic.
	super(estimateMaximumSize.getEstimate(),pLogic);
	
	initialSize = estimatePrimarySize.getEstimate();
	maximumSize = estimateMaximumSize.getEstimate();
	
	if(initialSize > maximumSize)
	    throw new IllegalArgumentException("Initial size can't be greater " +
					       "than maximum size");
	
	if(initialSize < 0)
	    throw new IllegalArgumentException("Initial size can't be negative");
    }

    /**
     * Creates a new VTMemory instance of the specified size
     * @param pSize the size of the memory area in bytes
     */
    public VTMemory(long pSize)
    {
	// Fixed size: initial and maximum are equal, so VTMemory(1024) is the same as VTMemory(1024,
	// 1024).
	this(pSize,pSize);
    }

    /**
     * Creates a new VTMemory instance of the specified size
     * @param pSize the size of the memory area in bytes
     * @param logic specifies what logic should be executed when the memory
     * area is entered or exited.
     */
    public VTMemory(long pSize,Runnable logic)
    {
	this(pSize,pSize,logic);
    }


    /**
     * Creates a new VTMemory instance of the specified size
     * @param estimateSize specifies the size of the memory area in bytes
     */
    public VTMemory(SizeEstimator estimateSize)
    {
	this(estimateSize,estimateSize);
    }

    /**
     * Creates a new VTMemory instance of the specified size and specifies
     * logic to be executed when the memory area is entered and exited.
     * @param estimateSize specifies the size of the memory area in bytes
     * @param logic specifies what logic should be executed when the memory
     * area is entered or exited.
     */
    public VTMemory(SizeEstimator estimateSize, Runnable logic)
    {

	this(estimateSize, estimateSize, logic);
    }



    /**
     * Returns a string representation of the VTMemory instance
     * @return an "ASCII" <code>String</code> in the following format:
     * (VTMemory)size currentSize itemsAllocated
     */
    public String toString()  
    {
	return new String("(VTMemory) " + super.toString());	
    }

    /**
     * Returns the maximum size in bytes of the VTMemory
     */

    public long getMaximumSize() {
	// Returns the maximum recorded at construction, not the amount currently in use.
	return maximumSize;
    }


    /**
     * Both values are in bytes. Every constructor ends with 0 <= initialSize <= maximumSize.
     */
    long initialSize; // what was the initial size
    long maximumSize; // what is the maximum size


}
