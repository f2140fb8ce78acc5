/*
 * Holds one shared static lock object, initially null.
 */
package com.sun.rtsjx;

public class FireableLock {
    public static Object lock = null;
    FireableLock() {}
}
