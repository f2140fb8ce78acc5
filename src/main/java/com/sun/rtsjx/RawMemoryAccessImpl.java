/*
 * Declares the accessors an implementation must supply for reading and writing primitive values at
 * a location named by a base and an offset. Each of the six primitive types (byte, short, int,
 * long, float and double) has a single-value getter and setter and a bulk getter and setter,
 * twenty-four methods in all. Every method declares OffsetOutOfBoundsException and
 * SizeOutOfBoundsException, so callers handle the same two failures whichever width they use.
 */
package com.sun.rtsjx;

public interface RawMemoryAccessImpl {
  /**
   * Single-value getters return the value directly; base and offset are both long, so a location
   * is not limited to the int range of Java array indices.
   */
  public byte getByte(long base, long offset)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  /**
   * Bulk getters take the destination array, the index of its first element to fill and an element
   * count ncopy, in that order.
   */
  public void getBytes(long base, long offset, byte[] buffer,
                       int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  /**
   * Each width has its own pair of methods rather than one generic method, so the element size is
   * fixed by which method is called.
   */
  public int getInt(long base, long offset)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void getInts(long base, long offset, int[] buffer,
                      int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public long getLong(long base, long offset)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void getLongs(long base, long offset, long[] buffer,
                       int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public short getShort(long base, long offset)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void getShorts(long base, long offset, short[] buffer,
                        int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  /**
   * Single-value setters return nothing, so a failed write is reported only through the two
   * declared exceptions.
   */
  public void setByte(long base, long offset, byte value)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  /**
   * Bulk setters mirror the bulk getters, taking ncopy elements from buffer starting at
   * arrayOffset.
   */
  public void setBytes(long base, long offset, byte[] buffer,
                       int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setInt(long base, long offset, int value)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setInts(long base, long offset, int[] buffer,
                      int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setLong(long base, long offset, long value)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setLongs(long base, long offset, long[] buffer,
                       int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setShort(long base, long offset, short value)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setShorts(long base, long offset, short[] buffer,
                        int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  /**
   * Float and double accessors carry the same parameters and exceptions as the integral ones, so a
   * caller can switch element type without changing its error handling.
   */
  public double getDouble(long base, long offset)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void getDoubles(long base, long offset, double[] buffer,
                         int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public float getFloat(long base, long offset)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void getFloats(long base, long offset, float[] buffer,
                        int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setFloat(long base, long offset, float value)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setFloats(long base, long offset, float[] buffer,
                        int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setDouble(long base, long offset, double value)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

  public void setDoubles(long base, long offset, double[] buffer,
                         int arrayOffset, int ncopy)
    throws javax.realtime.OffsetOutOfBoundsException,
           javax.realtime.SizeOutOfBoundsException;

}
