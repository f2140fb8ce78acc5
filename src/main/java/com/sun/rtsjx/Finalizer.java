/*
 * On finalization, clears the handler of the referenced AsyncEvent unless it lives in scoped
 * memory; other referenced objects are ignored.
 */
package com.sun.rtsjx;

import javax.realtime.AsyncEvent;
import javax.realtime.MemoryArea;
import javax.realtime.ScopedMemory;

public class Finalizer {
	Object obj = null;

	public void setReference(Object o) { obj = o; }

	protected void finalize() {
		if (obj != null &&
			obj instanceof AsyncEvent &&
			!(MemoryArea.getMemoryArea(obj) instanceof ScopedMemory))
			((AsyncEvent)obj).setHandler(null); // drop the event's handlers
	}
}
