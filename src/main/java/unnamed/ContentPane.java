/*
 * A widget that hands painting, box collection, cell placement and link and text queries to a
 * TableLayout, sizing itself to the layout clipped to a given size. The margins and flags are kept
 * only to pass to the layout's cell painter.
 */
package unnamed;

import java.util.Vector;

public final class ContentPane extends Widget {

	private TableLayout layout;
	private int flags;
	private int scrollX;
	private int scrollY;
	private int marginLeft;
	private int marginTop;
	private int marginRight;
	private int marginBottom;

	/**
	 * Width and height are each the smaller of the layout's and the size's: a 300 by 200 layout in
	 * a 240 by 320 size gives a 240 by 200 widget.
	 */
	public ContentPane(TableLayout layout, IntSize size, int left, int top, int right, int bottom, RenderParams style, int height, int flags) {
		super();
		setOwner(style);
		setIndex(height);
		this.flags = flags;
		this.layout = layout;
		this.scrollX = 0;
		this.scrollY = 0;
		this.marginLeft = left;
		this.marginTop = top;
		this.marginRight = right;
		this.marginBottom = bottom;

		// check constraints
		if (layout.getHeight() > size.height || layout.getWidth() > size.width) {
			if (layout.getWidth() > size.width) {
				setWidth(size.width);
			} else {
				setWidth(layout.getWidth());
			}
			if (layout.getHeight() > size.height) {
				setHeight(size.height);
			} else {
				setHeight(layout.getHeight());
			}
		} else {
			setWidth(layout.getWidth());
			setHeight(layout.getHeight());
		}
	}

	public boolean isSelected() {
		return true;
	}

	/**
	 * The cells are moved to the widget's current position before each paint, so a widget that has
	 * moved paints in place.
	 */
	public void paint(GraphicsWrapper g, int width, int height) {
		moveBy(0, 0);
		layout.paintCells(g, width, height, marginLeft, marginTop, marginRight, marginBottom, flags);
	}

	public void setItems(Vector items) {
		layout.collectBoxes(items);
	}

	public void scrollTo(int from, int to) {
		layout.placeCells(from, to);
	}

	public void invalidate() {
		layout.finishCells();
	}

	public Vector getRows() {
		return layout.getBoxes();
	}

	public Vector getColumns() {
		return layout.getTexts();
	}

	public Vector getLinks() {
		return layout.getLinks();
	}

	/**
	 * Offsets are added to the widget's own position, so moveBy(0, 0) puts the cells exactly at
	 * it.
	 */
	private void moveBy(int x, int y) {
		layout.resizeCells(getXPos() + x, getYPos() + y);
	}

	public int getRowCount() {
		return layout.getWidth();
	}

	public void resetOffset() {
		moveBy(0, 0);
	}

}
