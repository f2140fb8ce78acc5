/*
 * Error that NhrtSafeChecker throws when the current memory area is the heap.
 */
package com.sun.rtsjx;

class NotNhrtSafeError extends Error {

}
