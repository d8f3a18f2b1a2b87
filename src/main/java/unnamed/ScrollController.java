/*
 * Tracks the horizontal and vertical scroll offsets of a document view and pushes them into the
 * owner's layout. Horizontal steps are half the width inside the margins, and page steps are the
 * inner height minus one line. After each move, applyScroll translates the focus layout and
 * recomputes how far visible content reaches. That result feeds the flags and the clamp on the
 * next horizontal step.
 */
package unnamed;

public final class ScrollController {

    final int pageSize() {
        return getPageSize();
    }

    final int contentSize() {
        return getContentSize();
    }

    /**
     * setOffset(3) with a page size of 100 gives pageOffset 300, which pageIndex turns back into
     * 3; setOffset also returns to the left edge.
     */
    final int pageIndex() {
        return pageOffset / getPageSize();
    }

    final void setOffset(int offset) {
        pageOffset = offset * getPageSize();
        itemOffset = 0;
        applyScroll();
    }

    final int itemCount() {
        return owner.pageLayout.getFocusIndex();
    }

    final void recomputeBounds() {
        updateBounds();
    }

    private final DocumentController owner;
    private int itemOffset;
    private int pageOffset;
    private boolean canScrollBack;
    private boolean overflows;
    private int contentExtent;
    private boolean dirty;

    ScrollController(DocumentController owner) {
        this.owner = owner;
        itemOffset = 0;
        pageOffset = 0;
        canScrollBack = false;
        overflows = false;
        contentExtent = 0;
        dirty = true;
    }

    final void reset() {
        contentExtent = itemOffset = pageOffset = 0;
        canScrollBack = false;
        owner.buffer.focus.resetLayout();
    }

    // Finds how far the visible rows reach to the right of the view.
    private void updateBounds() {
        if (!dirty)
            return;
        canScrollBack = false;
        if (itemOffset != 0)
            canScrollBack = true;
        ItemLayout itemLayout = owner.buffer.model;
        overflows = false;
        contentExtent = 0;
        // Only non-focusable rows with a width that intersect the visible band count; a selected
        // row's width comes from its row count instead.
        for (int i = 0;i < itemLayout.rows.size();i++) {
            Widget ivcomponent = (Widget)itemLayout.rows.elementAt(i);
            if (!ivcomponent.canFocus()) {
                if (ivcomponent.getWidth() == 0)
                    continue;
                int y = ivcomponent.getYPos();
                int h = y + ivcomponent.getHeight();
                if (y > DocumentController.getViewHeight(owner) - DocumentController.getOffsetY(owner))
                    continue;
                if (h < DocumentController.getOffsetY(owner))
                    continue;
                int contentWidth;
                if (ivcomponent.isSelected())
                    contentWidth = ((ContentPane)ivcomponent).getRowCount();
                else
                    contentWidth = ivcomponent.getWidth();
                // A row overflows when it ends past the content width plus the left margin: with
                // margin 10 and content width 200, a row ending at 215 overflows.
                if (ivcomponent.getXPos() + contentWidth > (getContentSize() + DocumentController.getOffsetX(owner)))
                    overflows = true;
                if (((ivcomponent.getXPos() + contentWidth) - DocumentController.getOffsetX(owner)) > contentExtent)
                    contentExtent = ivcomponent.getXPos() + contentWidth - DocumentController.getOffsetX(owner);
            }
        }

        contentExtent += itemOffset;
    }

    /**
     * Translates the focus layout first, then clears owner.pages and reapplies the layout, so the
     * bounds are recomputed against the moved content.
     */
    private void applyScroll() {
        owner.buffer.focus.translate(itemOffset, pageOffset);
        owner.pages = null;
        owner.history.applyLayout();
        updateBounds();
    }

    private final int getContentSize() {
        return DocumentController.getViewWidth(owner) - (DocumentController.getOffsetX(owner) << 1);
    }

    private final int getPageSize() {
        int h = DocumentController.getViewHeight(owner) - (DocumentController.getOffsetY(owner) << 1);
        int lineHeight = DocumentController.getContext(owner).getType().lineHeight();
        return h - lineHeight;
    }

    /**
     * Flag 0 reports horizontal overflow and flag 2 a nonzero horizontal offset; 1 and any other
     * value give false.
     */
    public final boolean isFlagSet(int flag) {

        switch (flag) {
            case 0:
                return overflows;
            case 1:
            default:
                return false;
            case 2:
                return canScrollBack;
        }

    }

    private void scroll(int direction) {
        int leftRatio = DocumentController.getViewWidth(owner) - (DocumentController.getOffsetX(owner) << 1), dx = leftRatio / 2, dy = getPageSize();
        int maxOffset = contentExtent;
        switch (direction) {

            case 2:
                itemOffset -= dx;
                break;
            case 1:
                pageOffset += dy;
                itemOffset = 0;
                break;
            case 3:
                pageOffset -= dy;
                itemOffset = 0;
                break;
            case 0:
                itemOffset += dx;
                break;
        }
        // Clamps to the upper bound first and then to 0, so content narrower than the view pins
        // the offset at 0: an extent of 400 with content width 200 allows at most 200.
        if (itemOffset > maxOffset - getContentSize())
            itemOffset = maxOffset - getContentSize();
        if (itemOffset < 0)
            itemOffset = 0;
        applyScroll();
        // After a move right, the event state jumps to its last item while content still overflows
        // and restarts otherwise; every move ends with a pulse.
        if (direction == 0) {
            if (isFlagSet(0))
                NavigationState.jumpToLast(owner.events);
            else
                NavigationState.restart(owner.events);
        } else {
            NavigationState.restart(owner.events);
        }
        NavigationState.pulse(owner.events);
    }

    /**
     * Only directions 0 and 2 are forwarded; any other value does nothing.
     */
    public final void navigate(int direction) {
        switch (direction) {
            case 2:
                scroll(2);
                return;
            case 0:
                scroll(0);
                break;
        }
    }

}
