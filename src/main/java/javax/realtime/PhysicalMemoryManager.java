package javax.realtime;

import com.sun.rtsjx.CoreRawMemoryType;
import com.sun.rtsjx.PhysicalMemoryRequest;
import com.sun.rtsjx.SharedMemoryMapper;

/**
 * This class allows the application to register event handlers to be
 * released upon the insertion or removal of physical memory.
 */
public final class PhysicalMemoryManager {

    /** The balign attribute indicates that the requested physical memory must
     * be aligned to a boundary equal to the page size of the machine.
     */
    public static final Object ALIGNED = new CoreRawMemoryType();

    /**
     * The bswap attribute indicates that the byte order of the requested
     * physical memory must be opposite the default byte ordering of the
     * machine.
     */
    public static final Object BYTESWAP = new CoreRawMemoryType();

    /**
     * The dma attribute indicates that the requested physical memory will be
     * allocated by devices.
     */
    public static final Object DMA = new CoreRawMemoryType();

    /**
     * The iopage attribute indicates that the requested physical memory will
     * be allocated by processors.
     */
    public static final Object IO_PAGE = new CoreRawMemoryType();
    
    /**
     * The shared attribute indicates that the requested physical memory
     * will be shared among different memory areas in a single JVM
     * instance.
     */
    public static final Object SHARED = new SharedMemoryMapper();

    /**
     * Returns true when at least one registered filter covers the whole block and reports itself
     * removable; with no registered filters the answer is false.
     */
    public static boolean isRemovable(long offset, long size) {
        PhysicalMemoryRequest.RegisteredList list = PhysicalMemoryRequest.getList();
        synchronized (list) {
            // The node returned by getList is only the lock and the starting point; its own filter
            // is never inspected, only those of the nodes after it.
            while ((list = list.getNext()) != null) {
                PhysicalMemoryTypeFilter filter = list.getFilter();
                // isRemovable is asked only after contains has returned true, because && stops at
                // the first false operand.
                if (filter.contains(offset, size) && filter.isRemovable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The arguments are ignored and no range check is made.
     */
    public static boolean isRemoved(long offset, long size) {
        // removal is never reported
        return false;
    }

    /**
     * Registers the event with every registered removable filter that covers the block, not just
     * the first one found.
     */
    public static void onInsertion(long offset, long size, AsyncEvent aevent) {
        if (aevent == null) {
            throw new IllegalArgumentException();
        }
        // A zero size passes these checks.
        if (offset < 0) {
            throw new OffsetOutOfBoundsException();
        }
        // Catches long overflow as well as a negative size, since both make the sum drop below
        // offset; for example offset Long.MAX_VALUE - 10 with size 20 wraps to a negative sum.
        if (offset + size < offset) {
            throw new SizeOutOfBoundsException();
        }
        
        // check for matching filter in registered list
        int count = 0;
        PhysicalMemoryRequest.RegisteredList list = PhysicalMemoryRequest.getList();
        // The whole walk and every registration happen while holding the head node's monitor.
        synchronized (list) {
            while ((list = list.getNext()) != null) {
                PhysicalMemoryTypeFilter filter = list.getFilter();
                if (filter.contains(offset, size) && filter.isRemovable()) {
                    list.addInsertionAsyncEvent(aevent, offset, size);
                    count++;
                }
            }
        }
        // Registration happens only on a match, so when this throws nothing has been registered.
        if (count == 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Same rules as the AsyncEvent form, but the handler is registered with each matching filter.
     */
    public static void onInsertion(long offset, long size, AsyncEventHandler aeh) {
        if (aeh == null) {
            throw new IllegalArgumentException();
        }
        if (offset < 0) {
            throw new OffsetOutOfBoundsException();
        }
        if (offset + size < offset) {
            throw new SizeOutOfBoundsException();
        }
        
        // check for matching filter in registered list
        int count = 0;
        PhysicalMemoryRequest.RegisteredList list = PhysicalMemoryRequest.getList();
        synchronized (list) {
            while ((list = list.getNext()) != null) {
                PhysicalMemoryTypeFilter filter = list.getFilter();
                if (filter.contains(offset, size) && filter.isRemovable()) {
                    list.addInsertionAsyncEventHandler(aeh, offset, size);
                    count++;
                }
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Same checks and matching as onInsertion, but the event is recorded for removal.
     */
    public static void onRemoval(long offset, long size, AsyncEvent aevent) {
        if (aevent == null) {
            throw new IllegalArgumentException();
        }
        if (offset < 0) {
            throw new OffsetOutOfBoundsException();
        }
        if (offset + size < offset) {
            throw new SizeOutOfBoundsException();
        }
        
        // check for matching filter in registered list
        int count = 0;
        PhysicalMemoryRequest.RegisteredList list = PhysicalMemoryRequest.getList();
        synchronized (list) {
            while ((list = list.getNext()) != null) {
                PhysicalMemoryTypeFilter filter = list.getFilter();
                if (filter.contains(offset, size) && filter.isRemovable()) {
                    list.addRemovalAsyncEvent(aevent, offset, size);
                    count++;
                }
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Same checks and matching as onInsertion, but the handler is recorded for removal.
     */
    public static void onRemoval(long offset, long size, AsyncEventHandler aeh) {
        if (aeh == null) {
            throw new IllegalArgumentException();
        }
        if (offset < 0) {
            throw new OffsetOutOfBoundsException();
        }
        if (offset + size < offset) {
            throw new SizeOutOfBoundsException();
        }
        
        // check for matching filter in registered list
        int count = 0;
        PhysicalMemoryRequest.RegisteredList list = PhysicalMemoryRequest.getList();
        synchronized (list) {
            while ((list = list.getNext()) != null) {
                PhysicalMemoryTypeFilter filter = list.getFilter();
                if (filter.contains(offset, size) && filter.isRemovable()) {
                    list.addRemovalAsyncEventHandler(aeh, offset, size);
                    count++;
                }
            }
        }
        if (count == 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The registerFilter method allows an application to register a 'type'
     * name that identifies a <code>PhysicalMemoryTypeFilter</code>.  The
     * filter must itself be allocated in physical memory, unless the type is
     * one of the built-in types, in which case the filter must be the type
     * object itself.
     *
     * @param type the type.
     *
     * @param filter the filter.
     *
     * @throws DuplicateFilterException is thrown when the type name has
     * already been registered with a filter.
     */
    public final static void registerFilter(Object type, 
                                                PhysicalMemoryTypeFilter filter) 
                                                 throws DuplicateFilterException {
        // The permission check comes before any argument check, so a caller without permission
        // gets the security failure even with bad arguments.
        RealtimeSecurity security = RealtimeSystem.getSecurityManager();
        if (security != null) {
            security.checkSetFilter();
        }
        // check for special types
        checkTypeName(type);
        
        // check for illegal filter
        if (filter == null) {
            throw new IllegalArgumentException();
        }
        
        // Built-in types take the type object itself as their filter and are never added to the
        // registry.
        if (type instanceof CoreRawMemoryType) {
            if (filter != type) {
                throw new IllegalArgumentException();
            }
            return;
        } else {
            // 2 is the physical memory area type
            if (MemoryArea.getMemoryArea(filter).getMemoryType() != 2) {
                // A user filter must live in a memory area of type 2, like the type name checked
                // above.
                throw new IllegalArgumentException();
            }
        }
            
        PhysicalMemoryRequest.registerFilter(type, filter);
    }

    /**
     * <p>The removeFilter method removes registered association between
     * a type and filter.
     *
     * @param type the type whose association is to be removed.
     */
    public final static void removeFilter(Object type) {
        // The same permission as registerFilter, checked first as there.
        RealtimeSecurity security = RealtimeSystem.getSecurityManager();
        if (security != null) {
            security.checkSetFilter();
        }
        // Built-in types are accepted and ignored, since registerFilter never stores them.
        checkTypeName(type);
        if (type instanceof CoreRawMemoryType) {
            return;
        }
        PhysicalMemoryRequest.removeFilter(type);
    }

    /**
     * Returns true if at least one covering removable filter dropped the event, and false when
     * none did; a null event is not rejected here.
     */
    public static boolean unregisterInsertionEvent(long offset, long size, AsyncEvent aevent) {
        if (offset < 0) {
            throw new OffsetOutOfBoundsException();
        }
        if (offset + size < offset) {
            throw new SizeOutOfBoundsException();
        }
        if (size < 0) {
            throw new IllegalArgumentException();
        }

        // remove all matching filter in registered list
        boolean ret = false;
        PhysicalMemoryRequest.RegisteredList list = PhysicalMemoryRequest.getList();
        synchronized (list) {
            while ((list = list.getNext()) != null) {
                PhysicalMemoryTypeFilter filter = list.getFilter();
                if (filter.contains(offset, size) && filter.isRemovable()) {
                    // The walk does not stop at the first success, so the event is removed from
                    // every covering filter.
                    if (list.rmInsertionAsyncEvent(aevent, offset, size)) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Same rules as unregisterInsertionEvent, applied to removal registrations.
     */
    public static boolean unregisterRemovalEvent(long offset, long size, AsyncEvent aevent) {
        if (offset < 0) {
            throw new OffsetOutOfBoundsException();
        }
        if (offset + size < offset) {
            throw new SizeOutOfBoundsException();
        }
        if (size < 0) {
            throw new IllegalArgumentException();
        }

        // remove all matching filter in registered list
        boolean ret = false;
        PhysicalMemoryRequest.RegisteredList list = PhysicalMemoryRequest.getList();
        synchronized (list) {
            while ((list = list.getNext()) != null) {
                PhysicalMemoryTypeFilter filter = list.getFilter();
                if (filter.contains(offset, size) && filter.isRemovable()) {
                    if (list.rmRemovalAsyncEvent(aevent, offset, size)) {
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * All members are static; no instance is ever made.
     */
    private PhysicalMemoryManager() { }

    // type names must be non-array objects allocated in physical memory
    static void checkTypeName(Object type) {
        // Null is rejected before getMemoryArea is called on it.
        if (type == null) {
            throw new IllegalArgumentException();
        }
        // check for array type
        if ((MemoryArea.getMemoryArea(type).getMemoryType() == 2) &&
                (!type.getClass().isArray())) {
            return;
        }
        throw new IllegalArgumentException();
    }

}
