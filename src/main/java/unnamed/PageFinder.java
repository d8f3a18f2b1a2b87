package unnamed;

final class PageFinder {
	private final LineBreaker owner;

	PageFinder(final LineBreaker owner) {
		this.owner = owner;
	}

	final void invalidate() {
		LineBreaker.markOverflow(owner, true);
	}

	/**
	 * Find the index of the widget that starts the page ending at the
	 * current view.
	 */
	final int findPageStart() {
		int ki;
		boolean done, seenMarker;

		ki = owner.items.size()-1;
		done = false;
		seenMarker = false;

		// walk back over trailing markers up to the last regular widget
		for (; !done && (ki >= 0); --ki) {
			final Widget w = (Widget) owner.items.elementAt(ki);

			if (!(w instanceof SizedElement)) {
				done = true;
				if (seenMarker && (w.getYPos() > 0)) {
					LineBreaker.setPendingWidth(owner, w.getYPos()+w.getHeight());
				}
			} else if (((SizedElement) w).type == 4) {
				LineBreaker.setPendingWidth(owner, w.getYPos());
				seenMarker = true;
			}
		}

		// The limit is one view above the pending width, clamped at 0. For example, 500 - (320 -
		// 20) = 200.
		int limit = LineBreaker.getPendingWidthOf(owner) - (LineBreaker.getTargetWidth(owner) - LineBreaker.getIndent(owner));
		if (limit < 0) {
			limit = 0;
		}

		int paragraphIndex = owner.paragraph.cells.size()-1;
		if (paragraphIndex < 0) {
			return (owner.items.size() > 0) ? ((Widget)
				 owner.items.elementAt(0)).getIndex():0; // empty
		}

		// skip trailing paragraphs without lines
		while ((((Integer) owner.paragraph.marks.elementAt(paragraphIndex)).intValue() <= 0) &&
				(paragraphIndex > 0)) {
			--paragraphIndex;
		}
		// Steps one paragraph further back than the last paragraph with lines.
		if (paragraphIndex > 0) {
			--paragraphIndex;
		}

		// back to the first paragraph starting above the limit
		while ((((Integer) owner.paragraph.spans.elementAt(paragraphIndex)).intValue() >= limit) &&
				(paragraphIndex > 0)) {
			--paragraphIndex;
		}

		// At the first paragraph, the page starts at the first widget unless a non-focusable
		// widget before it lies above the limit.
		if ((paragraphIndex == 0) &&
			(((Integer) owner.paragraph.spans.elementAt(paragraphIndex)).intValue() >= limit)) {
			// page starts at the first widget unless a non-focusable widget lies above the limit
			boolean allFocusable = true;
			for (ki = ((Integer) owner.paragraph.cells.elementAt(paragraphIndex)).intValue()-1; ki >= 0; --ki) {
				if ((((Widget) owner.items.elementAt(ki)).getYPos() < limit) &&
						!((Widget) owner.items.elementAt(ki)).canFocus()) {
					allFocusable = false;
				}
			}

			if (allFocusable) {
				return	((Widget) owner.items.elementAt(0)).getIndex();
			}
		}

		// Otherwise the page starts at the widget just before the chosen paragraph.
		ki = ((Integer) owner.paragraph.cells.elementAt(paragraphIndex)).intValue()-1;
		return ((Widget) owner.items.elementAt(ki)).getIndex();
	}
}
