/*
 * Maps a physical memory request either by letting the request map itself or by allocating one
 * malloc'd block of the requested size, cached in mapped_address and returned by later map calls
 * until unmapped. Both map and unmap lock the mapper, then the request.
 */
package com.sun.rtsjx;

import javax.realtime.MemoryTypeConflictException;
import javax.realtime.OffsetOutOfBoundsException;
import javax.realtime.SizeOutOfBoundsException;

public class MallocMapper implements PhysicalMemoryMapper {
	private long mapped_address;

	public long get_mapped_address() { return mapped_address; }

	public void checkMapperConstraints(PhysicalMemoryRequest re)
		throws SecurityException, OffsetOutOfBoundsException,
			   SizeOutOfBoundsException, MemoryTypeConflictException {
   // can do checking for allowable registration here
   
	}
     
	public synchronized long map(PhysicalMemoryRequest re)
		throws OffsetOutOfBoundsException, SizeOutOfBoundsException, 
			   MemoryTypeConflictException, OutOfMemoryError {
		synchronized (re) {

			if (!re.is_mapping())
				// the request maps itself
				return re.map();

			// A nonzero address means a block already exists; it is returned whatever size this
			// request asks for.
			if (mapped_address != 0)
				// somebody else got here first - return what
				// they created
				return mapped_address;

			long ptr = malloc0(re.requested_size);
			// A result of -1 from malloc0 signals failure.
			if (ptr == -1) throw new OutOfMemoryError();
			mapped_address = ptr;
			return ptr;
		}
	}

	public synchronized void unmap(PhysicalMemoryRequest re) {
		synchronized(re) {
			if (!re.is_mapping()) {
				re.unmap();
				return;
			}
			if (mapped_address == 0)
				// already deallocated
				return;
			// Only requests reporting unmappable free the block; mapped_address is cleared either
			// way.
			if (re.unmappable()) free0(mapped_address);
			mapped_address = 0;
		}
	}

	private static native long malloc0(long size);
	private static native void free0(long address);

         public boolean isCompatibleWithPhysicalMemory() {
              return false;
         }

}
