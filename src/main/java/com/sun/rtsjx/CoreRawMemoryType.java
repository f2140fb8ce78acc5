package com.sun.rtsjx;

import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;
import javax.realtime.OffsetOutOfBoundsException;
import javax.realtime.PhysicalMemoryTypeFilter;
import javax.realtime.SizeOutOfBoundsException;

/**
 * A built-in memory type: ordinary, never removed memory over the range [base, base + size), or
 * over any range when size is 0. It is its own filter, and the base of the core mappers.
 */
public class CoreRawMemoryType implements PhysicalMemoryTypeFilter {
    private final long base;
    private final long size;

    public CoreRawMemoryType() {
        this(0, 0);
    }

    CoreRawMemoryType(long base, long size) {
        this.base = base;
        this.size = size;
    }

    // An explicit base must lie in this type's range, and is the offset mapped.
    void addConstraints(PhysicalMemoryRequest request) {
        // A base of -1 means no base was requested, and the request keeps whatever offset it
        // already has.
        if (request.initial_pbase != -1) {
            if (!contains(request.initial_pbase, request.requested_size))
                throw new OffsetOutOfBoundsException();
            request.set_off((int) request.initial_pbase);
        }
    }

    /**
     * Runs the same range test as addConstraints, but reports failure as a size error and leaves
     * the offset unchanged.
     */
    void checkConstraints(PhysicalMemoryRequest request) {
        if (request.initial_pbase != -1
            && !contains(request.initial_pbase, request.requested_size))
            throw new SizeOutOfBoundsException();
    }

    /**
     * With base 0x1000 and size 0x1000, offset 0x1800 with size 0x800 fits because it ends exactly
     * at 0x2000, while size 0x801 does not.
     */
    public boolean contains(long offset, long size) {
        if (this.size == 0)
            return true;
        return offset >= base && size >= 0 && offset + size <= base + this.size;
    }

    /**
     * There is no search: the requested offset is returned if it fits, and -1 otherwise.
     */
    public long find(long offset, long size) {
        return contains(offset, size) ? offset : -1;
    }

    /**
     * Virtual and physical placement follow the same rule here.
     */
    public long vFind(long offset, long size) {
        return find(offset, size);
    }

    /**
     * 0 asks for no special attributes or flags when mapping.
     */
    public int getVMAttributes() {
        return 0;
    }

    public int getVMFlags() {
        return 0;
    }

    // Ordinary memory needs no set-up once mapped.
    public void initialize(long base, long vBase, long size) {
    }

    public boolean isPresent(long offset, long size) {
        return contains(offset, size);
    }

    public boolean isRemovable() {
        return false;
    }

    // This memory is never inserted or removed, so no event can be registered for it.
    public void onInsertion(long offset, long size, AsyncEvent aevent) {
        throw new IllegalArgumentException();
    }

    public void onInsertion(long offset, long size, AsyncEventHandler aeh) {
        throw new IllegalArgumentException();
    }

    public void onRemoval(long offset, long size, AsyncEvent aevent) {
        throw new IllegalArgumentException();
    }

    public void onRemoval(long offset, long size, AsyncEventHandler aeh) {
        throw new IllegalArgumentException();
    }

    /**
     * Registration always throws, so nothing is ever registered and there is nothing to
     * unregister.
     */
    public boolean unregisterInsertionEvent(long offset, long size, AsyncEvent aevent) {
        return false;
    }

    public boolean unregisterRemovalEvent(long offset, long size, AsyncEvent aevent) {
        return false;
    }
}
