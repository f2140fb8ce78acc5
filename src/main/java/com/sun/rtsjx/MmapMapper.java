/*
 * Maps a PhysicalMemoryRequest through a native mmap-style call and unmaps it again, keeping one
 * mapped address and length for each mapper instance. Calls normally come in through the request's
 * own map() and unmap(), which set its mapping flag before calling here. A direct call with that
 * flag clear is sent back to the request, so the flag handling and filter set-up still happen.
 * checkMapperConstraints rejects conflicting flag combinations and brings prot into line with the
 * request's readable and writable flags before anything is mapped.
 */
package com.sun.rtsjx;

import javax.realtime.MemoryTypeConflictException;
import javax.realtime.OffsetOutOfBoundsException;
import javax.realtime.SizeOutOfBoundsException;
import javax.realtime.UnsupportedPhysicalMemoryException;

public class MmapMapper extends CoreRawMemoryType implements PhysicalMemoryMapper {
    public MmapMapper() {
        this(0, 0);
    }
    public MmapMapper(long initial_pbase, long requested_size) {
        super(initial_pbase, requested_size);
    }
    /**
     * Expects initializers[0] and initializers[1] to be Long values holding the base and the size;
     * any other type throws ClassCastException, and a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public MmapMapper(Object[] initializers) {
        super(((Long) initializers[0]).longValue(),
              ((Long) initializers[1]).longValue());
    }
    /**
     * Address returned by the last successful mmap0 call, or 0 when nothing is mapped; unmap
     * resets it, and the request reads it through get_mapped_address.
     */
    private long mapped_address;
    /**
     * Length passed to mmap0, kept so that munmap0 releases the same range.
     */
    private long mapped_len;
    public long get_mapped_address() {
        return mapped_address;
    }
    public synchronized long map(PhysicalMemoryRequest pmr)
        throws OffsetOutOfBoundsException,
               SizeOutOfBoundsException,
               MemoryTypeConflictException,
               OutOfMemoryError
    {
        // Holding the request's lock keeps its synchronized setters and get_fildes from running in
        // another thread between reading its fields and the native call.
        synchronized (pmr) {
            if (!pmr.is_mapping()) // not entered through the request's own map()
                return pmr.map();
            // Checks again against the request's current state just before mapping.
            checkMapperConstraints(pmr);
            long addr = pmr.requested_address;
            long len = pmr.get_len();
            int prot = pmr.get_prot();
            int flags = pmr.get_flags();
            int fildes = pmr.get_fildes();
            // If the device lookup in get_fildes still leaves the descriptor at -1, the named
            // device cannot be mapped and the request is rejected.
            if (fildes == -1 && pmr.get_device() != null)
                throw new UnsupportedPhysicalMemoryException();
            int off = pmr.get_off();
            // When MAP_SHARED is absent, MAP_PRIVATE is added, so each mapping carries one of the
            // two; checkMapperConstraints has already rejected a request that asks for both.
            if ((flags & PhysicalMemoryRequest.MAP_SHARED) == 0)
                flags |= PhysicalMemoryRequest.MAP_PRIVATE; // cannot specify both
            if (fildes == -1) // no file descriptor: anonymous mapping
                flags |= PhysicalMemoryRequest.MAP_ANON;
            // The results -2 and -1 are treated as error codes below; any other value is taken as
            // the mapped address.
            long ret = mmap0(addr, len, prot, flags, fildes, off);
            // The descriptor is closed as soon as mmap0 returns, whether it succeeded or not, so a
            // later map of the same request reopens the device through get_fildes.
            pmr.close_fildes();
            if (ret == -2L)
                throw new MemoryTypeConflictException();
            else if (ret == -1L)
                throw new OutOfMemoryError();
            // Only a successful call updates the recorded range; a failed one throws before
            // reaching here.
            mapped_address = ret;
            mapped_len = len;
            return ret;
        }
    }
    /**
     * Mirrors map: a direct call goes through the request's unmap(), which returns early when
     * nothing is mapped and otherwise comes back here with the mapping flag set.
     */
    public synchronized void unmap(PhysicalMemoryRequest pmr) {
        synchronized (pmr) {
            if (!pmr.is_mapping()) {
                pmr.unmap();
                return;
            }
            // Nothing is mapped, so a second unmap does nothing.
            if (mapped_address == 0)
                return;
            // When the request is marked as not unmappable, the native range stays in place, but
            // the mapper still forgets the address, so get_mapped_address reports 0 afterwards.
            if (pmr.unmappable())
                munmap0(mapped_address, mapped_len);
            mapped_address = 0;
        }
    }
    /**
     * Tests in order: len at least requested_size, not both SHARED and PRIVATE, not both ALIGN and
     * FIXED, no ANON together with a device, then prot matching the readable and writable flags.
     * Example: len 4096 with requested_size 8192 fails the first test with
     * SizeOutOfBoundsException.
     */
    public void checkMapperConstraints(PhysicalMemoryRequest pmr)
        throws SizeOutOfBoundsException,
               MemoryTypeConflictException
    {
        if (pmr.get_len() < pmr.requested_size)
            throw new SizeOutOfBoundsException();
        final int flags = pmr.get_flags();
        if ((flags&(PhysicalMemoryRequest.MAP_SHARED|PhysicalMemoryRequest.MAP_PRIVATE)) ==
            (PhysicalMemoryRequest.MAP_SHARED|PhysicalMemoryRequest.MAP_PRIVATE))
            throw new MemoryTypeConflictException();
        if ((flags&(PhysicalMemoryRequest.MAP_ALIGN|PhysicalMemoryRequest.MAP_FIXED)) ==
            (PhysicalMemoryRequest.MAP_ALIGN|PhysicalMemoryRequest.MAP_FIXED))
            throw new MemoryTypeConflictException();
        if (((flags&(PhysicalMemoryRequest.MAP_ANON)) != 0) &&
            pmr.get_device() != null)
            throw new MemoryTypeConflictException();
        final int prot = pmr.get_prot();
        // A prot of 0 with both flags true (the request's defaults) is filled in as read plus
        // write.
        if (prot == 0 && pmr.get_readable() && pmr.get_writable())
            pmr.set_prot(PhysicalMemoryRequest.PROT_READ| PhysicalMemoryRequest.PROT_WRITE);
        else if (prot == PhysicalMemoryRequest.PROT_NONE) {
            if (pmr.get_readable() || pmr.get_writable())
                throw new MemoryTypeConflictException();
        } else if (pmr.get_readable() ^ (prot&PhysicalMemoryRequest.PROT_READ) != 0 ||
                   pmr.get_writable()^ (prot&PhysicalMemoryRequest.PROT_WRITE) != 0)
            throw new MemoryTypeConflictException();
    }
    static native long mmap0(long start, long len, int prot, int flags, int fildes, int off);
    static native void munmap0(long start, long len);
    public boolean isCompatibleWithPhysicalMemory() {
        return false;
    }
}
