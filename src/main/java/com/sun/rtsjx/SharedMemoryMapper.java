/*
 * Maps requests as native shared memory segments, tracking the segment id, the largest size
 * created without a key, and the current attach address. checkMapperConstraints reconciles the
 * request's permission flags with its readable and writable settings; map then obtains or reuses a
 * segment and attaches it, and unmap detaches it. Requests that are not in mapping mode are passed
 * straight to their own map and unmap.
 */
package com.sun.rtsjx;

import javax.realtime.MemoryTypeConflictException;
import javax.realtime.OffsetOutOfBoundsException;
import javax.realtime.SizeOutOfBoundsException;
import javax.realtime.UnsupportedPhysicalMemoryException;

public class SharedMemoryMapper extends CoreRawMemoryType
  implements PhysicalMemoryMapper {

  private long mapped_address;

  public SharedMemoryMapper() {
    this(0, 0);
  }

  public SharedMemoryMapper(long base, long size) {
    super(base, size);
  }

  /**
   * Expects args[0] and args[1] to be Long values for base and size; any other type fails with
   * ClassCastException.
   */
  public SharedMemoryMapper(Object[] args) {
    this(((Long)args[0]).longValue(),
         ((Long)args[1]).longValue());
  }

  public long get_mapped_address() {
    return mapped_address;
  }

  private int id = -1;
  private long maximal_size = Long.MAX_VALUE;

  public void addConstraints(PhysicalMemoryRequest request)
    throws SecurityException, OffsetOutOfBoundsException,
    SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
    MemoryTypeConflictException,
    OutOfMemoryError {
    // Installs a new mapper rather than this one, so each request gets its own id and address
    // state.
    request.set_mapper(new SharedMemoryMapper());
  }

  public void checkMapperConstraints(PhysicalMemoryRequest request)
    throws SizeOutOfBoundsException, MemoryTypeConflictException {
    int flags = request.get_flags();
    // 0x100 and 0x80 are the read and write permission bits
    if (flags == 0) {
      if (request.get_readable())
        flags |= 0x100;
      if (request.get_writable())
        flags |= 0x80;
      if (flags == 0)
        throw new MemoryTypeConflictException();
      request.set_flags(flags);
    } else {
      request.set_readable((flags & 0x100) != 0);
      request.set_writable((flags & 0x80) != 0);
    }
  }

  public int get_shared_id() {
    return id;
  }

  public synchronized long map(PhysicalMemoryRequest request)
    throws OffsetOutOfBoundsException, SizeOutOfBoundsException,
    MemoryTypeConflictException, OutOfMemoryError {
    synchronized (request) {
      if (!request.is_mapping())
        return request.map();
      if (request.get_len() < request.requested_size)
        throw new SizeOutOfBoundsException();
      long key = request.initial_pbase;
      long size = request.get_len();
      int flags = request.get_flags();
      // With a key of -1, a segment is created only on this mapper's first such map, and its size
      // is recorded; later calls reuse that id and refuse larger sizes. Any other key looks up a
      // segment anew.
      if (key == -1) {
        if (id == -1) {
          id = shmget0(key, size, flags);
          if (id != -1)
            maximal_size = size;
        } else if (size > maximal_size)
          throw new SizeOutOfBoundsException();
      } else
        id = shmget0(key, size, flags);
      if (id == -1)
        throw new OffsetOutOfBoundsException();
      long address = shmat0(id, request.requested_address, flags);
      if (address == -1)
        throw new OffsetOutOfBoundsException();
      mapped_address = address;
      return address;
    }
  }

  public synchronized void unmap(PhysicalMemoryRequest request) {
    synchronized (request) {
      if (!request.is_mapping()) {
        request.unmap();
        return;
      }
      if (mapped_address == 0)
        return;
      // mapped_address is cleared even when the request forbids detaching.
      if (request.unmappable())
        shmdt0(mapped_address);
      mapped_address = 0;
    }
  }

  private native static int shmget0(long key, long size, int flags);
  private native static long shmat0(int id, long address, int flags);
  private native static void shmdt0(long address);

  public boolean isCompatibleWithPhysicalMemory() {
    return false;
  }
}
