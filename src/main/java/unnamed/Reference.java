/*
 * Holds one of two kinds of reference, told apart by isNode: a node reference with a LinkEntry
 * target, an index and an end, or a plain one with an offset and an index; fields the other
 * constructor sets stay at their defaults.
 */
package unnamed;

final class Reference {

	private LinkEntry target;
	private int index;
	private int end;
	private int offset;
	private boolean hasNode;

	public Reference(LinkEntry target, int index, int end) {
		hasNode = true;
		this.target = target;
		this.index = index;
		this.end = end;
	}

	public Reference(int offset, int index) {
		hasNode = false;
		this.offset = offset;
		this.index = index;
	}

	public final int getIndex() {
		return index;
	}

	public final boolean isNode() {
		return hasNode;
	}

	public final LinkEntry getTarget() {
		return target;
	}

	public final int getEnd() {
		return end;
	}

	public final int getOffset() {
		return offset;
	}

	static LinkEntry targetOf(Reference ref) {
		return ref.target;
	}
}
