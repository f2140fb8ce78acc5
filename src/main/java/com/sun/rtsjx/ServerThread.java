package com.sun.rtsjx;

/**
 * Marker interface.
 */
public interface ServerThread
{
}
