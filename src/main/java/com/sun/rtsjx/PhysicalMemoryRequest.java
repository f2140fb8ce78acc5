/*
 * Describes one memory mapping: its length, protection and mmap flags, an optional device and
 * descriptor, the type filters it was built from, and the PhysicalMemoryMapper that carries it
 * out. parseType turns a type object, or an array of them, into filters through a registry of
 * named filters, lets each filter add constraints, picks a mapper, and then either maps or only
 * validates. map() checks the mapper and filter constraints, sets the mapping flag while the
 * mapper works, and passes the resulting address to each filter. The guarded setters refuse
 * changes while the request is frozen or mapping. A static linked list of registered filters,
 * whose removed nodes are kept on a free list for reuse, supports lookup by name.
 */
package com.sun.rtsjx;

import java.util.HashSet;
import java.util.Iterator;

import javax.realtime.AsyncEvent;
import javax.realtime.AsyncEventHandler;
import javax.realtime.DuplicateFilterException;
import javax.realtime.ImmortalMemory;
import javax.realtime.MemoryTypeConflictException;
import javax.realtime.OffsetOutOfBoundsException;
import javax.realtime.PhysicalMemoryTypeFilter;
import javax.realtime.SizeOutOfBoundsException;
import javax.realtime.UnsupportedPhysicalMemoryException;

public final class PhysicalMemoryRequest {
    private static final boolean DEBUG = false;
    /**
     * All protection and map-flag constants are read from native code in the static initializer,
     * so they carry the platform's values and are combined with bitwise operators.
     */
    public static final int PROT_READ;
    public static final int PROT_WRITE;
    public static final int PROT_EXEC;
    public static final int PROT_NONE;
    public static final int MAP_ALIGN;
    public static final int MAP_ANON;
    public static final int MAP_FIXED;
    public static final int MAP_NORESERVE;
    public static final int MAP_PRIVATE;
    public static final int MAP_SHARED;
    private static native void registerNatives();
    private static native int PROTREAD();
    private static native int PROTWRITE();
    private static native int PROTEXEC();
    private static native int PROTNONE();
    private static native int MAPALIGN();
    private static native int MAPANON();
    private static native int MAPFIXED();
    private static native int MAPNORESERVE();
    private static native int MAPPRIVATE();
    private static native int MAPSHARED();
    /**
     * Validates the mapper and the filters, has the mapper perform the mapping, and then
     * initializes each filter with the result.
     */
    public synchronized long map()
        throws OffsetOutOfBoundsException,
               MemoryTypeConflictException,
               SizeOutOfBoundsException,
               OutOfMemoryError
    {
        PhysicalMemoryMapper mngr = this.mapper;
        // A request with no mapper gets an MmapMapper, which then stays set.
        if (mngr == null) {
            mngr = this.mapper = new MmapMapper();
        }
        // Repeats until the mapper read before the check is still the current one afterwards, so
        // the mapper that passed the check is the one used below.
        do {
            mngr = this.mapper;
            mngr.checkMapperConstraints(this);
        } while (mngr != this.mapper);
        long addr;
        // Set before checkConstraints so that it skips the mapper check just done, and before
        // mapper.map so that MmapMapper does the real work instead of calling back here; the
        // guarded setters throw SecurityException while it is true.
        mapping = true;
        try {
            checkConstraints();
            addr = this.mapper.map(this);
            int size;
            if ((size = filters.length) > 0) {
                for (int ii = 0; ii < size; ii += 1) {
                    // Each filter receives the request's addr field, the address the mapper
                    // returned (the local addr), and requested_size.
                    filters[ii].initialize(this.addr, addr, requested_size);
                }
            }
        } finally {
            // Cleared even when mapping throws, so the request can be changed and tried again.
            mapping = false;
        }
        return addr;
    }
    /**
     * Returns at once when the mapper reports no address, or when there is no mapper; otherwise
     * sets the mapping flag so the mapper's unmap does the work instead of calling back here.
     */
    public synchronized void unmap() {
        if (get_mapped_address() == 0)
            return;
        mapping = true;
        try {
            mapper.unmap(this);
        } finally {
            mapping = false;
        }
    }
    /**
     * Set by freeze and never cleared; from then on the guarded setters throw SecurityException.
     */
    private boolean frozen = false;
    /**
     * True only while map() or unmap() is inside the mapper call.
     */
    private boolean mapping = false;
    public boolean is_mapping() {
        return mapping;
    }
    private boolean inlinable = true;
    private boolean readable = true;
    private boolean writable = true;
    /**
     * When false, MmapMapper.unmap leaves the native mapping in place and only forgets its
     * address.
     */
    private boolean unmappable = true;
    private RawMemoryAccessImpl accessor;
    private long addr;
    private long len;
    private int prot;
    private int flags;
    /**
     * -1 means no descriptor is held; get_fildes opens the device when needed and close_fildes
     * resets the value to -1.
     */
    private int fildes;
    private int off;
    private String device;
    /**
     * Filters resolved by the constructor; the shared empty array when no type object was given.
     */
    private final PhysicalMemoryTypeFilter[] filters;
    private PhysicalMemoryMapper mapper;
    public final long initial_pbase;
    /**
     * Minimum length: MmapMapper rejects a request whose len is smaller than this.
     */
    public long requested_size;
    public long requested_address;
    static {
        // Natives are registered first, then each constant is read once.
        registerNatives();
        PROT_READ = PROTREAD();
        PROT_WRITE = PROTWRITE();
        PROT_EXEC = PROTEXEC();
        PROT_NONE = PROTNONE();
        MAP_ALIGN = MAPALIGN();
        MAP_ANON = MAPANON();
        MAP_FIXED = MAPFIXED();
        MAP_NORESERVE = MAPNORESERVE();
        MAP_PRIVATE = MAPPRIVATE();
        MAP_SHARED = MAPSHARED();
    }
    public boolean get_inlinable() {
        return inlinable;
    }
    public boolean get_readable() {
        return readable;
    }
    public boolean get_writable() {
        return writable;
    }
    public RawMemoryAccessImpl get_accessor() {
        return accessor;
    }
    public long get_addr() {
        return addr;
    }
    public long get_len() {
        return len;
    }
    public int get_prot() {
        return prot;
    }
    public int get_flags() {
        return flags;
    }
    /**
     * With fildes at -1 and a device set, the device is opened natively and the result is cached,
     * so later calls reuse it until close_fildes.
     */
    public synchronized int get_fildes() {
        if (fildes == -1 && device != null)
            fildes = get_fildes_for_file0(device);
        return fildes;
    }
    public String get_device() {
        return device;
    }
    public int get_off() {
        return off;
    }
    public PhysicalMemoryMapper get_mapper() {
        return mapper;
    }
    /**
     * Returns 0 when no mapper is set; map, unmap and set_mapper all treat 0 as meaning nothing is
     * mapped.
     */
    public long get_mapped_address() {
        if (mapper == null)
            return 0;
        return mapper.get_mapped_address();
    }
    public synchronized void freeze()
        throws MemoryTypeConflictException
    {
        frozen = true;
    }
    /**
     * The mapper can be replaced here only while the request is unfrozen, not mapping and has
     * nothing mapped, so a mapper holding a live address is not swapped out through this method.
     */
    public synchronized void set_mapper(PhysicalMemoryMapper mapper) {
        if (frozen || mapping)
            throw new SecurityException();
        if (get_mapped_address() != 0)
            throw new SecurityException();
        this.mapper = mapper;
    }
    public synchronized void set_accessor(RawMemoryAccessImpl accessor) {
        if (frozen || mapping)
            throw new SecurityException();
        // An accessor can be set only once; setting the same one again is allowed, and a different
        // one throws MemoryTypeConflictException.
        if (this.accessor != null && this.accessor != accessor)
            throw new MemoryTypeConflictException();
        this.accessor = accessor;
    }
    public synchronized void set_addr(long addr) {
        if (frozen || mapping)
            throw new SecurityException();
        this.addr = addr;
    }
    public synchronized void set_inlinable(boolean val) {
        if (frozen || mapping)
            throw new SecurityException();
        inlinable = val;
    }
    public synchronized void set_unmappable(boolean val) {
        if (frozen || mapping)
            throw new SecurityException();
        unmappable = val;
    }
    public synchronized boolean unmappable() {
        return unmappable;
    }
    public synchronized void set_readable(boolean val) {
        if (frozen || mapping)
            throw new SecurityException();
        readable = val;
    }
    public synchronized void set_writable(boolean val) {
        if (frozen || mapping)
            throw new SecurityException();
        writable = val;
    }
    public synchronized void set_len(long len) {
        if (frozen || mapping)
            throw new SecurityException();
        this.len = len;
    }
    /**
     * Derives readable and writable from the bits so that they agree with prot; PROT_NONE is
     * tested first and clears both. Example: PROT_READ alone gives readable true and writable
     * false.
     */
    public synchronized void set_prot(int prot) {
        if (frozen || mapping)
            throw new SecurityException();
        this.prot = prot;
        if (prot == PROT_NONE) {
            readable = false;
            writable = false;
        } else {
            readable = (prot & PROT_READ) != 0;
            writable = (prot & PROT_WRITE) != 0;
        }
    }
    public synchronized void set_flags(int flags) {
        if (frozen || mapping)
            throw new SecurityException();
        this.flags = flags;
    }
    /**
     * Closes the current descriptor natively and marks it -1, so the next get_fildes reopens the
     * device.
     */
    public synchronized void close_fildes() {
        close_fildes0(fildes);
        fildes = -1;
    }
    private native int get_fildes_for_file0(String path);
    private native void close_fildes0(int fildes);
    public synchronized void set_device(String device) {
        this.device = device;
    }
    public synchronized void set_off(int off) {
        if (frozen || mapping)
            throw new SecurityException();
        this.off = off;
    }
    /**
     * Validates the request against its mapper, skipped while mapping because map() has just done
     * that, and then against every filter in order.
     */
    void checkConstraints()
        throws SecurityException,
               OffsetOutOfBoundsException,
               SizeOutOfBoundsException,
               OutOfMemoryError
    {
        PhysicalMemoryMapper mngr;
        if (!mapping) {
            do {
                mngr = mapper;
                mngr.checkMapperConstraints(this);
            } while (mngr != mapper);
        }
        for (int ii = 0; ii < filters.length; ii += 1) {
            PhysicalMemoryTypeFilter filter = filters[ii];
            if (filter instanceof CoreRawMemoryType)
                ((CoreRawMemoryType) filter).checkConstraints(this);
            else { // user filter
                // A user filter passes only if all its attribute bits are in prot and all its flag
                // bits are in flags. Example: attrs PROT_READ|PROT_WRITE against prot PROT_READ
                // fails, because prot&attrs is only PROT_READ.
                int attrs = filter.getVMAttributes();
                int flags = filter.getVMFlags();
                if ((this.prot&attrs) != attrs || (this.flags&flags) != flags)
                    throw new MemoryTypeConflictException();
            }
        }
    }
    /**
     * Same as the five-argument form, with /dev/zero as the device.
     */
    public static PhysicalMemoryRequest
        parseType(Object obj,
                  long ipbase,
                  long size,
                  boolean doMap)
        throws SecurityException,
               OffsetOutOfBoundsException,
               SizeOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException,
               OutOfMemoryError
    {
        return parseType(obj, ipbase, size, doMap, "/dev/zero");
    }
    /**
     * With filters, the request starts at address 0 with the given length and device; core types
     * add their own constraints, and user filters OR in their attributes and flags. Without
     * filters it gets a MallocMapper and keeps its default len, prot and flags. doMap chooses
     * between mapping now and only checking constraints.
     */
    public static PhysicalMemoryRequest
        parseType(Object obj,
                  long ipbase,
                  long size,
                  boolean doMap,
                  String alt_device)
        throws SecurityException,
               OffsetOutOfBoundsException,
               SizeOutOfBoundsException,
               UnsupportedPhysicalMemoryException,
               MemoryTypeConflictException,
               OutOfMemoryError
    {
        PhysicalMemoryRequest req = new PhysicalMemoryRequest(ipbase, size, obj, alt_device);
        if (req.filters.length > 0) {
            req.set_addr(0);
            req.set_len(size);
            req.set_device(alt_device);
            for (int ii = 0; ii < req.filters.length; ii += 1) {
                PhysicalMemoryTypeFilter filter = req.filters[ii];
                if (filter instanceof CoreRawMemoryType)
                    ((CoreRawMemoryType) filter).addConstraints(req);
                else {
                    int attrs = filter.getVMAttributes();
                    int flags = filter.getVMFlags();
                    // A user filter may not ask for a fixed mapping.
                    if ((flags&MAP_FIXED) != 0)
                        throw new SecurityException();
                    // Bits build up across filters; set_prot also recomputes readable and writable
                    // from the combined bits.
                    req.set_prot(req.prot|attrs);
                    req.set_flags(req.flags|flags);
                }
            }
            // Keeps any mapper already set while the filters were applied; otherwise uses
            // MmapMapper.
            if (req.mapper == null)
                req.mapper = new MmapMapper();
        } else
            req.mapper = new MallocMapper();
        if (doMap)
            req.map();
        else
            req.checkConstraints();
        return req;
    }
    /**
     * A single type object yields one filter, an Object[] one filter per element, and null no
     * filters; an element that resolves to no filter throws UnsupportedPhysicalMemoryException.
     * The descriptor starts at -1 and the device at alt_device.
     */
    PhysicalMemoryRequest(long ipbase, long size, Object obj, String alt_device)
        throws UnsupportedPhysicalMemoryException
    {
        this.initial_pbase = ipbase;
        this.requested_size = size;
        this.fildes = -1;
        this.device = alt_device; 
        PhysicalMemoryTypeFilter filter;
        if (obj != null) { // null same as []
            if (obj instanceof Object[]) {
                Object[] list = (Object[]) obj;
                // ignore nested list possibility
                this.filters = new PhysicalMemoryTypeFilter[list.length];
                for (int ii = 0; ii < list.length; ii += 1) {
                    if ((filter = getFilter(list[ii])) == null) // for each filter
                        throw new UnsupportedPhysicalMemoryException();
                    filters[ii] = filter;
                }
            } else {
                if ((filter = getFilter(obj)) == null)
                    throw new UnsupportedPhysicalMemoryException();
                this.filters = new PhysicalMemoryTypeFilter[1];
                filters[0] = filter;
            }
        } else
            this.filters = emptyFilters;
    }
    /**
     * Singly linked list of registered filters headed by the sentinel node in list, whose own name
     * and filter are never read by the searches; removed nodes go onto free_list for reuse. Each
     * node also keeps sets of insertion and removal events and handlers, each tied to a base and a
     * size.
     */
    public static class RegisteredList {
        static RegisteredList list = new RegisteredList();
        static RegisteredList free_list;
        RegisteredList next;
        Object name;
        PhysicalMemoryTypeFilter filter;
        /**
         * Equality and hash use the identity of async plus base and size, so the same event added
         * twice for one range is stored once, while different ranges give separate entries.
         */
        static class Entry<T> {
            T async;
            long base;
            long size;
            Entry(T async, long base, long size) {
                this.async = async;
                this.base = base;
                this.size = size;
            }
            public boolean equals(Object obj) {
                Entry other = (Entry) obj;
                return this.async == other.async
                    && this.base == other.base
                    && this.size == other.size;
            } 
    
            public int hashCode() {
                return Long.hashCode(this.base) ^ Long.hashCode(this.size) ^ this.async.hashCode();
            }
        }
        HashSet<Entry<AsyncEvent    >>   insertionEvents = new HashSet<Entry<AsyncEvent>>();
        HashSet<Entry<AsyncEventHandler >>   insertionHandlers = new HashSet<Entry<AsyncEventHandler>>();
        HashSet<Entry<AsyncEvent    >>   removalEvents = new HashSet<Entry<AsyncEvent>>();
        HashSet<Entry<AsyncEventHandler >>   removalHandlers = new HashSet<Entry<AsyncEventHandler>>();
        public void addInsertionAsyncEvent(AsyncEvent event, long base, long size) {
            insertionEvents.add(new Entry<AsyncEvent>(event, base, size));
        }
        public void addInsertionAsyncEventHandler(AsyncEventHandler handler, long base, long size) {
            insertionHandlers.add(new Entry<AsyncEventHandler>(handler, base, size));
        }
        public void addRemovalAsyncEvent(AsyncEvent event, long base, long size) {
            removalEvents.add(new Entry<AsyncEvent>(event, base, size));
        }
        public void addRemovalAsyncEventHandler(AsyncEventHandler handler, long base, long size) {
            removalHandlers.add(new Entry<AsyncEventHandler>(handler, base, size));
        }

        /**
         * A non-null event removes only its exact entry; null removes every entry with a matching
         * base and size, whatever its event. Returns whether anything was removed.
         */
        public boolean rmInsertionAsyncEvent(AsyncEvent event, long base, long size) {
            if(event != null) {
                return insertionEvents.remove(new Entry<AsyncEvent>(event, base, size));
            } else {
                Iterator<Entry<AsyncEvent>> it = insertionEvents.iterator();
                boolean removed = false;
                while(it.hasNext()) {
                    Entry<AsyncEvent> e = it.next();
                    if(e.base == base && e.size == size) {
                        it.remove();
                        removed = true;
                    }
                }
                return removed;
            }
        }
        /**
         * Same rules as rmInsertionAsyncEvent, applied to the insertion handlers.
         */
        public boolean rmInsertionAsyncEventHandler(AsyncEventHandler handler, long base, long size) {
            if(handler != null) {
                return insertionHandlers.remove(new Entry<AsyncEventHandler>(handler, base, size));
            } else {
                Iterator<Entry<AsyncEventHandler>> it = insertionHandlers.iterator();
                boolean removed = false;
                while(it.hasNext()) {
                    Entry<AsyncEventHandler> e = it.next();
                    if(e.base == base && e.size == size) {
                        it.remove();
                        removed = true;
                    }
                }
                return removed;
            }
        }
        /**
         * Same rules as rmInsertionAsyncEvent, applied to the removal events.
         */
        public boolean rmRemovalAsyncEvent(AsyncEvent event, long base, long size) {
            if(event != null) {
                return removalEvents.remove(new Entry<AsyncEvent>(event, base, size));
            } else {
                Iterator<Entry<AsyncEvent>> it = removalEvents.iterator();
                boolean removed = false;
                while(it.hasNext()) {
                    Entry<AsyncEvent> e = it.next();
                    if(e.base == base && e.size == size) {
                        it.remove();
                        removed = true;
                    }
                }
                return removed;
            }
        }
        /**
         * Same rules as rmInsertionAsyncEvent, applied to the removal handlers.
         */
        public boolean rmRemovalAsyncEventHandler(AsyncEventHandler handler, long base, long size) {
            if(handler != null) {
                return removalHandlers.remove(new Entry<AsyncEventHandler>(handler, base, size));
            } else {
                Iterator<Entry<AsyncEventHandler>> it = removalHandlers.iterator();
                boolean removed = false;
                while(it.hasNext()) {
                    Entry<AsyncEventHandler> e = it.next();
                    if(e.base == base && e.size == size) {
                        it.remove();
                        removed = true;
                    }
                }
                return removed;
            }
        }

        public RegisteredList getNext() {
            return next;
        }
        public PhysicalMemoryTypeFilter getFilter() {
            return filter;
        }     
    }
    
    public static RegisteredList getList() {
        return RegisteredList.list;
    }
    /**
     * Names are compared by identity, so two equal but distinct strings count as different names.
     * Walks to the tail, throwing DuplicateFilterException on a match, then appends a node taken
     * from free_list or newly allocated in ImmortalMemory, all while holding the sentinel's lock.
     */
    public static final void registerFilter(Object name, PhysicalMemoryTypeFilter tf)
        throws DuplicateFilterException
    {
        RegisteredList list = RegisteredList.list;
        synchronized (list) {
            RegisteredList next;
            while ((next = list.next) != null) {
                if (name == next.name)
                    throw new DuplicateFilterException();
                list = next;
            }
            // A freed node is reused before a new one is allocated, since objects in immortal
            // memory are never reclaimed.
            if ((next = RegisteredList.free_list) != null)
                RegisteredList.free_list = next.next;
            else {
                try {
                    next = (RegisteredList) ImmortalMemory.instance().
                        newInstance(list.getClass());
                } catch (IllegalAccessException e) {
                } catch (InstantiationException e) {
                }
            }
            next.name = name;
            next.filter = tf;
            next.next = null;
            list.next = next;
        }
    }
    /**
     * Unlinks the first node whose name is identical and pushes it onto free_list; an unknown name
     * is ignored.
     */
    public static final void removeFilter(Object name) {
        RegisteredList list = RegisteredList.list;
        synchronized (list) {
            RegisteredList next;
            while ((next = list.next) != null) {
                if (name == next.name) {
                    list.next = next.next;
                    // A reused node starts with no events or handlers.
                    next.insertionEvents.clear();
                    next.insertionHandlers.clear();
                    next.removalEvents.clear();
                    next.removalHandlers.clear();
                    next.next = RegisteredList.free_list;
                    RegisteredList.free_list = next;
                    return;
                }
                list = next;
            }
        }
    }
    /**
     * A CoreRawMemoryType is used directly as its own filter; any other object is looked up by
     * identity among the registered names. A miss returns null, which the constructor turns into
     * UnsupportedPhysicalMemoryException.
     */
    static PhysicalMemoryTypeFilter getFilter(Object obj) {
        if (obj instanceof CoreRawMemoryType) {
            return (PhysicalMemoryTypeFilter) obj;
        } else {
            RegisteredList list = RegisteredList.list;
            synchronized (list) {
                RegisteredList next;
                while ((next = list.next) != null) {
                    if (obj == next.name)
                        return next.filter;
                    list = next;
                }
            }
        }
        return null;
    }
    /**
     * Shared by every request built without a type object; its zero length means the filter loops
     * do nothing.
     */
    private static final PhysicalMemoryTypeFilter[] emptyFilters = new PhysicalMemoryTypeFilter[0];
}
