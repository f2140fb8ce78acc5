package javax.realtime;

import com.sun.rtsjx.PhysicalMemoryRequest;
import com.sun.rtsjx.RawMemoryAccessImpl;

/**
 * Gives checked access to a mapped physical memory region; every accessor validates offset,
 * reachability, mapping and permission before reaching native code or a pluggable accessor.
 */
public class RawMemoryAccess {
  private int useCount;
  /**
   * Bytes of the region usable at the current mapping; it can be smaller than
   * request.requested_size after a remap with a smaller size.
   */
  private long reachable_size;
	private static native void registerNatives();
	static {
		// Native methods must be bound before any instance uses them.
		registerNatives();
	}
  
  /**
   * Create a RawMemoryAccess object for the specified region of
   * the physical address range.
   *
   * @param type denotes the type of the RawMemoryAccess required.
   *
   * @param size the size in bytes of the physical memory area associated
   *              with this RawMemoryAccess object.
   *
   * @throw SizeOutOfBoundsException  if size is negative.
   */
  public RawMemoryAccess( Object  type,
                          long    size
                        ) throws SizeOutOfBoundsException {

    // The size check comes before the security check, so a negative size fails without consulting
    // the security manager.
    if (size < 0)
      throw new SizeOutOfBoundsException();

    RealtimeSecurity check = RealtimeSystem.getSecurityManager();
    if (check != null) {
      check.checkAccessPhysical();
    }

    // Base of -1 leaves the placement of the region to parseType.
    request =
      PhysicalMemoryRequest.parseType( type,
                                       -1,
                                       size,
                                       true);
    reachable_size = request.requested_size;
    // Fails with OutOfMemoryError if the request produced no mapping.
    mapped();
  }

  /**
   * Create a RawMemoryAccess object for the specified region of
   * the physical address range.
   *
   * @param type denotes the type of the RawMemoryAccess required.
   *
   * @param base the physical base address of the memory area to be accessed
   *              by this RawMemoryAccess object.
   *
   * @param size the size in bytes of the physical memory area associated
   *              with this RawMemoryAccess object.
   *
   * @throw OffsetOutOfBoundsException if base is negative.
   *
   * @throw SizeOutOfBoundsException  if size is negative.
   */
  public RawMemoryAccess( Object  type,
                          long    base,
                          long    size
                        ) throws SizeOutOfBoundsException,
                                 OffsetOutOfBoundsException {
    if (size < 0)
      throw new SizeOutOfBoundsException();
    // Both bounds are checked before the range check, so the security manager never sees a
    // negative base or size.
    if (base < 0)
      throw new OffsetOutOfBoundsException();
    	
      RealtimeSecurity mgr = RealtimeSystem.getSecurityManager();
      if (mgr != null) {
        mgr.checkAccessPhysical();
        mgr.checkAccessPhysicalRange(base, size);
      }
    request =
      PhysicalMemoryRequest.parseType( type,
                                       base,
                                       size,
                                       true);
    reachable_size = request.requested_size;
    mapped();
  }

  /**
   * Records the mapped address and sets the inline fast-path limits; it must run after
   * reachable_size is updated, since the limits copy it.
   */
  private void mapped() {
    vbase = request.get_mapped_address();
    // A zero address means no mapping, and every accessor treats vbase 0 as unmapped.
    if (vbase == 0)
      throw new OutOfMemoryError();
    // Inline limits are granted only with no custom accessor, an inlinable request, and exactly
    // this class or RawMemoryFloatAccess, so subclasses that override accessors keep their
    // overrides.
    if (request.get_accessor() == null
        && request.get_inlinable()
        && (getClass() == RawMemoryAccess.class
            || getClass() == RawMemoryFloatAccess.class)) {
      if (request.get_readable())
        read_inlinable_limit = reachable_size;
      if (request.get_writable())
        write_inlinable_limit = reachable_size;
    }
    // A fresh mapping starts with no accesses in progress; a mapping kept in place keeps the
    // count of those running.
    if (useCount < 0)
      useCount = 0;
  }

  static native void getBytes0(long base, long index, byte[] buf, int offset, int numBytes);
  static native void getInts0(long base, long index, int[] buf, int offset, int numBytes);
  static native void getLongs0(long base, long index, long[] buf, int offset, int numBytes);
  static native void getShorts0(long base, long index, short[] buf, int offset, int numBytes);
  static native void setBytes0(long base, long index, byte[] buf, int offset, int numBytes);
  static native void setInts0(long base, long index, int[] buf, int offset, int numBytes);
  static native void setLongs0(long base, long index, long[] buf, int offset, int numBytes);
  static native void setShorts0(long base, long index, short[] buf, int offset, int numBytes);
  static native byte getByte0(long base, long offset);
  static native int getInt0(long base, long offset);
  static native long getLong0(long base, long offset);
  static native short getShort0(long base, long offset);
  static native void setByte0(long base, long offset, byte val);
  static native void setInt0(long base, long offset, int val);
  static native void setLong0(long base, long offset, long val);
  static native void setShort0(long base, long offset, short val);

  /**
   * Read a byte from the physical memory associated with this
   * RawMemoryAccess object.
   *
   * The offset is specified in bytes relative to the mapped address. It
   * must be non negative and less than the size of the memory region.
   *
   * @throws OffsetOutOfBoundsException  If offset is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @throws SecurityException  If the region is not readable.
   *
   * @param offset the offset in bytes relative to the mapped address.
   */
  public byte getByte(long offset) {
    // Each access holds a use count for its whole duration, and unmap's tryMarkUnmapped is also
    // native; if the count cannot be taken, the access fails as if unmapped.
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		// Offsets beyond the requested region are offset errors, while offsets inside it but past
  		// the reachable part are size errors.
  		if (offset < 0 || offset >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (offset >= reachable_size)
  			throw new SizeOutOfBoundsException();

  		if (vbase == 0L)
  			throw new SizeOutOfBoundsException();
  		if (!request.get_readable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null) {
  			return accessor.getByte(vbase, offset);
  		}
  		// The single-byte access needs only the offset check, since one byte at a reachable offset
  		// always fits.
  		return getByte0(vbase, offset);
  	} finally {
      // Released in finally so an exception never leaves the count held.
      decUseCount();
    }
  }

  /**
   * Read bytes from the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param bytes the buffer to receive the data.
   *
   * @param offset the offset in the buffer array from which to start
   *
   * @param length The number of bytes to get, which must be non-negative
   */
  public void getBytes(long index, byte[] bytes, int offset, int length) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		// Bulk byte length is checked against reachable_size before the sign of length is checked,
  		// so a negative length can pass this test and then fail below.
  		if ((vbase == 0L) || (index + length > reachable_size))
  			throw new SizeOutOfBoundsException();
  		if (length < 0)
  			throw new IllegalArgumentException();
  		// length counts elements, not bytes, when checked against the array.
  		if (offset < 0 || offset + length > bytes.length)
  			throw new ArrayIndexOutOfBoundsException();
  		if (!request.get_readable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.getBytes(vbase, index, bytes, offset, length);
  		else
  			getBytes0(vbase, index, bytes, offset, length);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Read an int from the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @see #getInts(long,int[],int,int)
   * @see #getLongs(long,long[],int,int)
   * @see #getShort(long)
   * @see #getShorts(long,short[],int,int)
   */
  public int getInt(long index) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		// A 4-byte read must end within the reachable part; for example, index 6 with
  		// reachable_size 8 fails because 6 + 4 > 8.
  		if ((vbase == 0L) || (index + 4 > reachable_size))
  			throw new SizeOutOfBoundsException();
  		if (!request.get_readable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			return accessor.getInt(vbase, index);
  		return getInt0(vbase, index);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Read ints from the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param ints the buffer to receive the data.
   *
   * @param offset the offset in the buffer array from which to start
   *
   * @param length The number of ints to get, which must be non-negative
   */
  public void getInts(long index, int[] ints, int offset, int length) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		// The element count is shifted into bytes: length << 2 is length * 4, so 3 ints at index 4
  		// need reachable_size >= 16.
  		if ((vbase == 0L) || (index + (length << 2) > reachable_size))
  			throw new SizeOutOfBoundsException();
  		if (length < 0)
  			throw new IllegalArgumentException();
  		if (offset < 0 || offset + length > ints.length)
  			throw new ArrayIndexOutOfBoundsException();
  		if (!request.get_readable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.getInts(vbase, index, ints, offset, length);
  		else
  			getInts0(vbase, index, ints, offset, length);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Read a long from the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   */
  public long getLong(long index) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		if ((vbase == 0L) || (index + 8 > reachable_size))
  			throw new SizeOutOfBoundsException();
  		if (!request.get_readable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			return accessor.getLong(vbase, index);
  		return getLong0(vbase, index);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Read longs from the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param longs the buffer to receive the data.
   *
   * @param offset the offset in the buffer array from which to start
   *
   * @param length The number of longs to get, which must be non-negative
   */
  public void getLongs(long index, long[] longs, int offset, int length) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		// length << 3 converts longs to bytes, 8 each.
  		if ((vbase == 0L) || (index + (length << 3) > reachable_size))
  			throw new SizeOutOfBoundsException();
  		if (length < 0)
  			throw new IllegalArgumentException();
  		if (offset < 0 || offset + length > longs.length)
  			throw new ArrayIndexOutOfBoundsException();
  		if (!request.get_readable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.getLongs(vbase, index, longs, offset, length);
  		else
  			getLongs0(vbase, index, longs, offset, length);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Return the virtual address to which this object is mapped.
   *
   * @throws IllegalStateException if there is no mapping established
   *
   * @return the mapped virtual address
   */
  public long getMappedAddress( )
  {
  	// Reads the field once into a local so the zero check and the returned value agree.
  	long vbase = this.vbase;
  	if ( vbase == 0L  ) {
  		throw new IllegalStateException();
  	}
  	
  	return vbase;
  }

  /**
   * Read a short from the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If offset is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param offset the offset in bytes relative to the mapped address.
   */
  public short getShort( long offset ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (offset < 0 || offset >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (offset >= reachable_size)
  			throw new SizeOutOfBoundsException();

  		if (vbase == 0L)
  			throw new SizeOutOfBoundsException();
  		// A short needs 2 bytes, so the last reachable byte alone is not enough.
  		if (offset + 2 > reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (!request.get_readable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			return accessor.getShort(vbase, offset);
  		return getShort0(vbase, offset);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Read shorts from the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param shorts the buffer to receive the data.
   *
   * @param offset the offset in the buffer array from which to start
   *
   * @param length The number of shorts to get, which must be non-negative
   */
  public void getShorts( long index, short[] shorts, int offset, int length ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		// length << 1 converts shorts to bytes, 2 each.
  		if ((vbase == 0L) || (index + (length << 1) > reachable_size))
  			throw new SizeOutOfBoundsException();
  		if (length < 0)
  			throw new IllegalArgumentException();
  		if (offset < 0 || offset + length > shorts.length)
  			throw new ArrayIndexOutOfBoundsException();
  		if (!request.get_readable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.getShorts(vbase, index, shorts, offset, length);
  		else
  			getShorts0(vbase, index, shorts, offset, length);
  	} finally {
      decUseCount();
    }
  }

	/**
	 * Map the physical memory to an address chosen by the system, if it is
	 * not already mapped.
	 *
	 * @return the virtual address to which this object is mapped.
	 */
	public synchronized long	map( ) {
		// An existing mapping is returned unchanged; requested_address 0 lets the system pick the
		// address.
		if (vbase != 0)
			return vbase;
		request.requested_address = 0L;
		try {
			// Mapping failures are swallowed; vbase keeps its prior value and mapped() then throws
			// OutOfMemoryError if it is still zero.
			vbase = request.map();
		} catch (SizeOutOfBoundsException x) {
		} catch (OffsetOutOfBoundsException y) {
		}
		reachable_size = request.requested_size;
		mapped();
		return vbase;
	}

	/**
	 * Map this physical memory to the specified address.
	 *
	 * @param vaddr the address to which to map this object
	 *
	 * @return the virtual address to which this object is mapped.
	 *
	 * @throws IllegalArgumentException if vaddr is negative or the memory
	 *  could not be mapped at vaddr.
	 */
	public synchronized long	map( long vaddr ) {
		// Delegates to remap with the full requested size; a failed remap surfaces as
		// IllegalArgumentException after the old mapping is restored.
		if (vaddr < 0)
			throw new IllegalArgumentException();
		if (!remap(vaddr, request.requested_size))
			throw new IllegalArgumentException();
		return vbase;
	}

	// Tries to map at the requested address and size; if that fails, the
	// previous mapping is restored and false is returned.
	private boolean remap(long req_vaddr, long size){
		long old_vbase = vbase;
		long old_size = request.requested_size;
		// Same address with no growth only shrinks or keeps the reachable window, so no new
		// mapping is needed.
		if (req_vaddr == vbase && size <= request.requested_size) {
			reachable_size = size;
			mapped();
			return true;
		}

		// The current mapping must be released before mapping again; unmap throws
		// IllegalStateException if accesses are in progress.
		if (vbase != 0)
			unmap();
		request.requested_address = req_vaddr;
		request.requested_size = size;
		long tried;
		try {
			tried = request.map();
		} catch (SizeOutOfBoundsException x) {
			tried = 0L;
		} catch (OffsetOutOfBoundsException y) {
			tried = 0L;
		}
		vbase = tried;
		boolean successful;
		// Success requires the exact requested address; a mapping placed elsewhere counts as
		// failure.
		if (vbase == req_vaddr) {
			successful = true;
		} else {
			successful = false;
			// A mapping placed elsewhere is released before the restore.
			if (tried != 0)
				request.unmap();
			// Try to restore the previous address and size so the object stays usable after a
			// failed remap.
			request.requested_address = old_vbase;
			request.requested_size = old_size;
			try {
				vbase = request.map();
			} catch (SizeOutOfBoundsException x) {
			} catch (OffsetOutOfBoundsException y) {
			}
		}
		// If even the restore fails, vbase stays 0 and the object is left unmapped instead of
		// raising.
		if (vbase != 0) {
			reachable_size = request.requested_size;
			mapped();
		}
		return successful;
	}

	public synchronized long	map( long vaddr, long size ) {
		// A zero size is rejected here, unlike in the constructors.
		if ((vaddr < 0L) || (size <= 0L))
			throw new IllegalArgumentException();
		if (!remap(vaddr, size))
			throw new IllegalArgumentException();
		return vbase;
	}

  // Put methods:

  /**
   * Write a byte to the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @throws SecurityException  If the region is not writable.
   *
   * @param index the index (in bytes) of the offset relative to the
   *                mapped address.
   *
   * @param val  the byte to be written.
   */
  public void setByte( long index, byte val ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (vbase == 0L)
  			throw new SizeOutOfBoundsException();
  		if (!request.get_writable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.setByte(vbase, index, val);
  		else
  			setByte0(vbase, index, val);
  	} finally {
      decUseCount();
    }
  }
  /**
   * Write bytes to the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param bytes the buffer holding the data to write.
   *
   * @param offset the offset in the buffer array from which to start
   *
   * @param length The number of bytes to write, which must be non-negative
   */
  public void setBytes( long index, byte[] bytes, int offset, int length ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		// Same length-ordering as getBytes: the reach check precedes the negative-length check.
  		if (vbase == 0L || index + length > reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (length < 0)
  			throw new IllegalArgumentException();
  		if (offset < 0 || offset + length > bytes.length)
  			throw new ArrayIndexOutOfBoundsException();
  		if (!request.get_writable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.setBytes(vbase, index, bytes, offset, length);
  		else
  			setBytes0(vbase, index, bytes, offset, length);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Write an int to the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param val the int to be written.
   */
  public void setInt( long index, int val ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (vbase == 0 || index + 4 > reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (!request.get_writable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.setInt(vbase, index, val);
  		else
  			setInt0(vbase, index, val);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Write ints to the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param ints the buffer holding the data to write.
   *
   * @param offset the offset in the buffer array from which to start
   *
   * @param length The number of ints to write, which must be non-negative
   */
  public void setInts( long index, int[] ints, int offset, int length ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		// length << 2 converts ints to bytes, 4 each.
  		if (vbase == 0L || index + (length << 2) > reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (length < 0)
  			throw new IllegalArgumentException();
  		if (offset < 0 || offset + length > ints.length)
  			throw new ArrayIndexOutOfBoundsException();
  		if (!request.get_writable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.setInts(vbase, index, ints, offset, length);
  		else
  			setInts0(vbase, index, ints, offset, length);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Write a long to the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param val the long to be written
   */
  public void setLong( long index, long val ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (vbase == 0L || index + 8 > reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (!request.get_writable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.setLong(vbase, index, val);
  		else
  			setLong0(vbase, index, val);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Write longs to the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param longs the buffer holding the data to write.
   *
   * @param offset the offset in the buffer array from which to start
   *
   * @param length The number of longs to write, which must be non-negative
   */
  public void setLongs( long index, long[] longs, int offset, int length ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		// length << 3 converts longs to bytes, 8 each.
  		if (vbase == 0L || index + (length << 3) > reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (length < 0)
  			throw new IllegalArgumentException();
  		if (offset < 0 || offset + length > longs.length)
  			throw new ArrayIndexOutOfBoundsException();
  		if (!request.get_writable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.setLongs(vbase, index, longs, offset, length);
  		else
  			setLongs0(vbase, index, longs, offset, length);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Write a short to the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param val the short to be written
   */
  public void setShort( long index, short val ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (vbase == 0L || index + 2 > reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (!request.get_writable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.setShort(vbase, index, val);
  		else
  			setShort0(vbase, index, val);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Write shorts to the physical memory associated with this
   * RawMemoryAccess object.
   *
   * @throws OffsetOutOfBoundsException  If index is negative, or
   *          at or beyond the end of the region associated with this object.
   *
   * @throws SizeOutOfBoundsException  If the access does not fit within the
   *          reachable part of the region, or the object is not mapped.
   *
   * @param index the index (in bytes) of the offset relative to the
   *               mapped address.
   *
   * @param shorts the buffer holding the data to write.
   *
   * @param offset the offset in the buffer array from which to start
   *
   * @param length The number of shorts to write, which must be non-negative
   */
  public void setShorts( long index, short[] shorts, int offset, int length ) {
    if (!incUseCount()) throw new SizeOutOfBoundsException();
  	try {
  		if (index < 0 || index >= request.requested_size)
  			throw new OffsetOutOfBoundsException();
  		if (index >= reachable_size)
  			throw new SizeOutOfBoundsException();
  		// length << 1 converts shorts to bytes, 2 each.
  		if (vbase == 0L || index + (length << 1) > reachable_size)
  			throw new SizeOutOfBoundsException();
  		if (length < 0)
  			throw new IllegalArgumentException();
  		if (offset < 0 || offset + length > shorts.length)
  			throw new ArrayIndexOutOfBoundsException();
  		if (!request.get_writable())
  			throw new SecurityException();
  		RawMemoryAccessImpl accessor = request.get_accessor();
  		if (accessor != null)
  			accessor.setShorts(vbase, index, shorts, offset, length);
  		else
  			setShorts0(vbase, index, shorts, offset, length);
  	} finally {
      decUseCount();
    }
  }

  /**
   * Unmap this raw memory so that it may be remapped to another
   * virtual address.
   *
   * @throws IllegalStateException if the memory could not be marked
   * as unmapped.
   */

  public synchronized void unmap( ) {
  	// Unmapping an already unmapped object does nothing.
  	if ( vbase == 0L)
  		return;
  	
  	// Fails if accesses are still in progress; the marking is done natively, consistent with the
  	// use count.
  	if ( !tryMarkUnmapped() ) 
  		throw new IllegalStateException();

  	// Inline limits are cleared before vbase so no fast path sees a reachable limit with a dead
  	// address.
  	read_inlinable_limit = 0;
		write_inlinable_limit = 0;
		// Wakes threads waiting on this object's monitor about the mapping change.
		notifyAll();
		vbase = 0;

		// The native mapping is released only after this object no longer advertises the address.
		request.unmap();
  }

  private native boolean tryMarkUnmapped();

  /**
   * Returns false when the object is marked unmapped; each true result must be paired with
   * decUseCount.
   */
  native boolean incUseCount();
  native void decUseCount();

  //==========================================================================
  // Non public member data
  //==========================================================================
  PhysicalMemoryRequest request;
  long vbase;
  /**
   * Byte limits for inline reads and writes; 0 disables the fast path, and they are only set by
   * mapped() when permitted.
   */
  long read_inlinable_limit;
  long write_inlinable_limit;

}
