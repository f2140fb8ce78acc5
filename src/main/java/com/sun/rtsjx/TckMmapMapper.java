/*
 * Confines requests to a one-megabyte window reserved at construction with no access rights, and
 * fills in the window's address when a request names none.
 */
package com.sun.rtsjx;

import javax.realtime.MemoryTypeConflictException;
import javax.realtime.OffsetOutOfBoundsException;
import javax.realtime.SizeOutOfBoundsException;
import javax.realtime.UnsupportedPhysicalMemoryException;

public class TckMmapMapper extends MmapMapper {
  private long mem;
  private long len = 1024L * 1024;

  public TckMmapMapper(long base, long size) {
    super(base, size);
    mem = mmap0(
      0, len, PhysicalMemoryRequest.PROT_NONE,
      PhysicalMemoryRequest.MAP_PRIVATE | PhysicalMemoryRequest.MAP_ANON,
      -1, 0);
    // If the reservation fails the window is empty, so a request that relies on the default
    // address fails whenever its size is nonzero.
    if (mem <= 0) {
      mem = 0;
      len = 0;
    }
  }
  public void checkMapperConstraints(PhysicalMemoryRequest request)
    throws SizeOutOfBoundsException, MemoryTypeConflictException {
    super.checkMapperConstraints(request);
    if (request.requested_address == 0)
      request.requested_address = mem;
    // Example: with len 1,048,576, a 4,096-byte request at mem + 1,044,480 fits exactly; one byte
    // higher fails.
    if (request.requested_address < mem
        || request.requested_address + request.requested_size > mem + len)
      throw new SizeOutOfBoundsException();
  }
  public void addConstraints(PhysicalMemoryRequest request)
    throws SecurityException, OffsetOutOfBoundsException,
    SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
    MemoryTypeConflictException,
    OutOfMemoryError {
    super.addConstraints(request);
    request.set_mapper(this);
    request.set_unmappable(false);
  }
}
