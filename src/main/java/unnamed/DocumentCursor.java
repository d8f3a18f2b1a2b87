package unnamed;

/** 在表项末尾的文档传送标记 */
final class DocumentCursor extends Widget {

	/** 传送目标表头项 */
	public LinkEntry document;

	/**
	 * Zero height, ascent and descent, so the marker takes no space.
	 */
	public DocumentCursor(LinkEntry entry, RenderParams owner, int index) {
		document = entry;
		setOwner(owner);
		setHeight(0);
		setAscent(0);
		setDescent(0);
		setIndex(index);
	}

	@Override
	public final boolean isScrollable() {
		return true;
	}
}
