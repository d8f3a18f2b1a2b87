/*
 * Keeps a scroll view's geometry inside a LineBreaker, storing it in that object's fields through
 * LineBreaker's static accessors, and derives position, extent and offsets from them.
 */
package unnamed;

final class ListScroller {
	LookupCache hyphenators;
	private final LineBreaker bounds;

	ListScroller(LineBreaker container) {
		bounds = container;
		hyphenators = new LookupCache();
	}

	final void setViewHeight(int h) {
		bounds.lineGap = h;
	}

	final void setViewTop(int t) {
		bounds.tabWidth = t;
	}

	/**
	 * Each edge goes to two fields: left to left margin and used width, top to indent and pending
	 * width, right to line width, and bottom to target width.
	 */
	final void setBounds(int left, int top, int right, int bottom) {
		LineBreaker.setLeftMargin(bounds, left);
		LineBreaker.setUsedWidth(bounds, left);

		LineBreaker.setIndent(bounds, top);
		LineBreaker.setPendingWidth(bounds, top);
		
		LineBreaker.setLineWidth(bounds, right);
		LineBreaker.setTargetWidth(bounds, bottom);
	}

	final void setContentLength(int length) {
		LineBreaker.setNestingLevel(bounds, length);
	}

	/**
	 * Target width minus indent; right after setBounds this equals bottom minus top.
	 */
	final int getPosition() {
		return LineBreaker.getTargetWidth(bounds) - LineBreaker.getIndent(bounds);
	}

	/**
	 * The usable width: line width minus left margin.
	 */
	final int getExtent() {
		return LineBreaker.getLineWidth(bounds) - LineBreaker.getLeftMargin(bounds);
	}

	final int getThumbOffset() {
		return getMaxOffset(LineBreaker.getCurrentStyle(bounds));
	}

	final void scrollBy(int y) {
		// The offset is absolute from the indent, not cumulative. With indent 10, calling
		// scrollBy(5) twice leaves getPosition() at 5.
		LineBreaker.setTargetWidth(bounds, LineBreaker.getIndent(bounds) + y);
	}

	final int getMaxOffset(OpcodeSimulator style) {
		return LineBreaker.getLineWidth(bounds) - LineBreaker.getLeftMargin(bounds) - 
			style.getFrame().clampToLimit(
					LineBreaker.getLineWidth(bounds) - LineBreaker.getLeftMargin(bounds));
	}
}
