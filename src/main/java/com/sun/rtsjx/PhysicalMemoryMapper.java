/*
 * Contract for objects that map and unmap a PhysicalMemoryRequest. The request calls
 * checkMapperConstraints before mapping, then calls map or unmap with its mapping flag set.
 * get_mapped_address gives the current address, and the request treats 0 as meaning nothing is
 * mapped.
 */
package com.sun.rtsjx;

import javax.realtime.MemoryTypeConflictException;
import javax.realtime.OffsetOutOfBoundsException;
import javax.realtime.SizeOutOfBoundsException;

public interface PhysicalMemoryMapper {
    long map(PhysicalMemoryRequest req)
        throws OffsetOutOfBoundsException,
               SizeOutOfBoundsException,
               MemoryTypeConflictException,
               OutOfMemoryError;
    void unmap(PhysicalMemoryRequest req);
    long get_mapped_address();
    void checkMapperConstraints(PhysicalMemoryRequest pmr) 
        throws SecurityException,
               OffsetOutOfBoundsException,
               SizeOutOfBoundsException,
               MemoryTypeConflictException;
    boolean isCompatibleWithPhysicalMemory();
}
