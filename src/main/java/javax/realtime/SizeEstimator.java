/*
 * Adds up a byte estimate in estimate from MemoryArea.estimateSize results, for sizing memory
 * areas.
 */
package javax.realtime;

public final class SizeEstimator {

	public void reserve(Class klass, int number) {
		if (klass == null || klass.isPrimitive() || klass.isArray()
				|| klass.isInterface())
			throw new IllegalArgumentException();
		// Adds number copies of the estimateSize result for klass; number 3 with a 24-byte result
		// adds 72.
		estimate += number * (MemoryArea.estimateSize(-1,klass));
	}

	public void reserve(SizeEstimator size, int number) {
		if (size == null)
			throw new IllegalArgumentException();
		estimate += number * size.getEstimate();
	}

	public void reserve(SizeEstimator size) {
		estimate += size.getEstimate();
	}

	public void reserveArray(int length) {
		if (length < 0)
			throw new IllegalArgumentException();
		estimate += MemoryArea.estimateSize(length, this.getClass());
	}

	public void reserveArray(int length, Class klass) {
		// Only primitive element types are accepted here, and a length of 0 is allowed.
		if (!klass.isPrimitive() || length < 0)
			throw new IllegalArgumentException();
		estimate += MemoryArea.estimateSize(length, klass);
	}

	public long getEstimate() {
		return estimate;
	}

	long estimate;
}
