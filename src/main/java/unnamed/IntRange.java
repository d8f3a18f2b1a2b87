package unnamed;

/**
 * Class used to maintain an integral range, both start index and length.
 */
final class IntRange {
	/**
	 * Starting index
	 */
	int start;
	
	/**
	 * Range length
	 */
	int length;
	
	IntRange() {
	}
	
	IntRange(int start, int length) {
		this.start = start;
		this.length = length;
	}

	/**
	 * Merges the specified range. This range is updated so that it contains its former content
	 * and that the specified r is added to it.
	 * 
	 * @param r
	 */
	final void merge(IntRange r) {
		// Empty ranges add nothing. An empty receiver simply takes r.
		if (r.length == 0)
			return;
		
		if (this.length == 0) {
			start = r.start;
			length = r.length;
			return;
		}
		
		// The result is the smallest range covering both, including any gap between them: [2,5)
		// merged with [8,10) gives start 2, length 8.
		int start = this.start;
		int end = this.start + this.length;
		
		int rStart = r.start;
		int rEnd = r.start + r.length;
		
		if (rStart < start) {
			start = rStart;
		}

		if (rEnd > end) {
			end = rEnd;
		}

		this.start = start;
		this.length = end - start;
	}
}
