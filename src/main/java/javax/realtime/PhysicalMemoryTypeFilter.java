package javax.realtime;

/**
 * Filters are consulted by PhysicalMemoryManager while it holds the monitor of the registry head,
 * so contains and isRemovable run under that lock on every registration, unregistration and
 * isRemovable query. isRemovable takes no range and is asked only after contains has returned true
 * for the block in question. Before contains is called from the onInsertion, onRemoval and
 * unregister paths, offset is known to be non-negative and offset + size not to overflow;
 * PhysicalMemoryManager.isRemovable passes its arguments through unchecked. A filter registered
 * under a user type must be allocated in a physical memory area, while a built-in type's filter
 * must be the type object itself. An implementation that returns true from contains for
 * overlapping ranges will have the same event registered with, or removed from, each of those
 * filters.
 */
public interface PhysicalMemoryTypeFilter {

    /**
     * The contains method is called by the VM to test if a block (offset,size)
     * specified upon an allocation request is contained within the area covered
     * by the invoking PhysicalMemoryTypeFilter. If it is, true is returned;
     * otherwise, false is returned.
     *
     * @param offset the offset.
     *
     * @param size the size.
     *
     * @return true if the block is contained.
     */
    boolean contains(long offset, long size);

    /**
     * The find method is used by PhysicalMemoryManager to locate blocks with
     * the machine physical memory that contain the attribute represented by
     * the invoking PhysicalMemoryTypeFilter.
     *
     * @param offset specifies a System block of physical memory, of size bytes.
     *
     * @param size specifies a System block of physical memory, of size bytes.
     *
     * @return the physical memory unit found.
     */
    long find(long offset, long size);

    /**
     * Returns the attributes.
     *
     * @return the attributes.
     */
    int getVMAttributes();

    /**
     * Returns the flags value.
     *
     * @return the flags.
     */
    int getVMFlags();

    /**
     * The initialize method initializes ranges of memory with respect to the
     * invoking PhysicalMemoryTypeFilter.
     *
     * @param offset the first value.
     *
     * @param size the second value.
     *
     * @param value the third value.
     */
    void initialize(long offset, long size, long value);

    /**
     * The isPresent method is used by the VM to determine whether the memory
     * block specified upon an allocation request is currently present.
     * This method is only invoked on block for which the contains() method
     * returns true.
     *
     * @param offset the offset specified upon an allocation request.
     *
     * @param size the size specified upon an allocation request.
     *
     * @return true if the requesting memory is currently present;
     * otherwise, false is returned.
     */
    boolean isPresent(long offset, long size);

    /**
     * The isRemovable method is used by the VM to determine whether the memory
     * block specified upon an allocation request is removable. This method
     * is only invoked on blocks for which the contains() method returns true.
     *
     * @return true if the invoking PhysicalMemoryTypeFilter is 'removable';
     * otherwise, false is returned.
     */
    boolean isRemovable();

    /**
     * The onInsertion method is invoked when a physical memory block is inserted.
     *
     * @param offset the offset of the region corresponding with the range for
     * which the insertion will occur.
     *
     * @param size the size of the region corresponding with the range for
     * which the insertion will occur.
     *
     * @param aevent the asynchronous event.
     */
    void onInsertion(long offset, long size, AsyncEvent aevent);

    /**
     * The onInsertion method is invoked when a physical memory block is inserted.
     *
     * @param offset the offset of the region corresponding with the range for
     * which the insertion will occur.
     *
     * @param size the size of the region corresponding with the range for
     * which the insertion will occur.
     *
     * @param aeh the asynchronous event handler.
     */
    void onInsertion(long offset, long size, AsyncEventHandler aeh);

    /**
     * The onRemoval method is invoked when a physical memory block is removed.
     *
     * @param offset the offset of the region corresponding with the range for
     * which the removal will occur.
     *
     * @param size the size of the region corresponding with the range for
     * which the removal will occur.
     *
     * @param aevent the asynchronous event.
     */
    void onRemoval(long offset, long size, AsyncEvent aevent);

    /**
     * The onRemoval method is invoked when a physical memory block is removed.
     *
     * @param offset the offset of the region corresponding with the range for
     * which the removal will occur.
     *
     * @param size the size of the region corresponding with the range for
     * which the removal will occur.
     *
     * @param aeh the asynchronous event handler.
     */
    void onRemoval(long offset, long size, AsyncEventHandler aeh);

    /**
     * This method is used by the RealtimeSystem to remove registered interest
     * in the insertion of memory.
     *
     * @param offset the offset of the region corresponding with the range for
     * which the insertion will occur.
     *
     * @param size the size of the region corresponding with the range for
     * which the insertion will occur.
     *
     * @param aevent the asynchronous event.
     */
    boolean unregisterInsertionEvent(long offset, long size, AsyncEvent aevent);

    /**
     * This method is used by the RealtimeSystem to remove registered interest
     * in the removal of memory.
     *
     * @param offset the offset of the region corresponding with the range for
     * which the removal will occur.
     *
     * @param size the size of the region corresponding with the range for
     * which the removal will occur.
     *
     * @param aevent the asynchronous event.
     */
    boolean unregisterRemovalEvent(long offset, long size, AsyncEvent aevent);

    /**
     * Virtual find is used by PMM to locate blocks with the machine virtual
     * memory.
     *
     * @param offset specifies a System block of virtual memory, of size bytes.
     *
     * @param size specifies a System block of virtual memory, of size bytes.
     *
     * @return the physical memory unit found.
     */
    long vFind(long offset, long size);
}
