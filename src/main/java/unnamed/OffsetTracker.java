/*
 * Remembers the scroll offset last applied to a LayoutNode's row widgets and moves them when a new
 * offset arrives.
 */
package unnamed;

final class OffsetTracker {

    private int offsetX;
    private int offsetY;
    private final LayoutNode owner;

    OffsetTracker(LayoutNode container) {
        this.owner = container;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    /**
     * Zeroes the stored offset without moving widgets, so the next translate treats current
     * positions as unshifted.
     */
    public final void resetLayout() {
        offsetX = 0;
        offsetY = 0;

        for (int index = 0; index < owner.model.rows.size(); index++) {
            Widget widget = (Widget) owner.model.rows.elementAt(index);
            if (widget.isSelected()) {
                ((ContentPane) widget).resetOffset();
            }
        }

    }

    /**
     * Adding the old offset back and subtracting the new one moves each widget by old minus new,
     * e.g. dy from 10 to 30 moves all widgets up 20. An unchanged offset only marks the cursor
     * dirty. Selected widgets must be ContentPane and the cursor a SelectionNavigator, or the
     * casts throw.
     */
    public final void translate(int dx, int dy) {
        for (int index = 0; index < owner.model.rows.size(); index++) {
            Widget widget = (Widget) owner.model.rows.elementAt(index);
            widget.setXPos(widget.getXPos() + offsetX);
            widget.setYPos(widget.getYPos() + offsetY);
            widget.setXPos(widget.getXPos() - dx);
            widget.setYPos(widget.getYPos() - dy);
            if (widget.isSelected()) {
                ((ContentPane) widget).resetOffset();
            }
        }

        if ((dy == offsetY) && (dx == offsetX)) {
            ((SelectionNavigator) owner.cursor).setDirty(true);
        } else {
            ((SelectionNavigator) owner.cursor).reset();
        }

        this.offsetX = dx;
        this.offsetY = dy;
    }

}
