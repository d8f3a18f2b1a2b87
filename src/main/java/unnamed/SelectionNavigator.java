/*
 * Turns the widget rows of the context's model into a flat list of regions, grouped into visual
 * lines and link chapters, and keeps a selection over that list as an anchor cell index and an
 * active cell index. ensureBuilt (reached through prepare, selectFirst and selectRange) builds the
 * list once, prunes regions outside the padded viewport when the model is paged, and computes
 * per-line vertical bounds. navigate moves both ends together, moveCursor moves only the active
 * end, and selectRange picks both ends from two points. navigate, moveCursor, getText and the
 * offset getters index cells directly, so a build must come first. After each change, updateRange
 * writes each touched container's part of the range into that container's cursor, and reset drops
 * all built state so the next ensureBuilt rebuilds.
 */
package unnamed;

import java.util.Vector;

final class SelectionNavigator
{
    /**
     * One IntHolder per visual line, whose value is the index of the line's first cell; a region's
     * origin Y is its position in this vector.
     */
    private Vector lines;
    /**
     * Per line, x holds the top and y holds the height, as computed by rebuildBounds; indexed by a
     * region's origin Y.
     */
    private IntPoint[] bounds;
    /**
     * Regions in document order. Null means not yet built, which is what build and ensureBuilt
     * test.
     */
    private Vector cells;
    /**
     * Set by setDirty and cleared by ensureBuilt, which then recomputes region bounds without
     * rebuilding.
     */
    private boolean dirty;
    /**
     * Chapter spans opened from link entries, each holding a start and an end cell position.
     */
    private Vector segments;
    /**
     * True when at least one built region is editable; selectFirst returns false otherwise.
     */
    private boolean anyActive;
    /**
     * When false, updateRange leaves selectedItems empty.
     */
    private boolean active;
    private int offset;
    /**
     * startIndex and endIndex are written by updateRange of whichever navigator's selection covers
     * this container, through the container's cursor.
     */
    private int startIndex;
    private int endIndex;
    /**
     * Containers touched by the current selection, in cell order, rebuilt by every updateRange.
     */
    private Vector selectedItems;
    /**
     * Fixed end of the selection as a cell index, or -1 before anything is chosen.
     */
    private int anchorIndex;
    /**
     * Moving end of the selection. Equal to anchorIndex after navigate, but moveCursor moves it
     * alone.
     */
    private int activeIndex;
    /**
     * Horizontal column remembered for vertical moves: the centre of the last region reached
     * horizontally, relative to its container's originX.
     */
    private int scrollOffset;
    private final LayoutNode context;

    /**
     * -1 marks "no position" for offset, indices and ends; null vectors mark a build still
     * pending.
     */
    SelectionNavigator(LayoutNode layoutnode) {
        context = layoutnode;
        lines = null;
        bounds = null;
        cells = null;
        segments = null;
        anyActive = false;
        active = false;
        offset = -1;
        startIndex = -1;
        endIndex = -1;
        selectedItems = null;
        anchorIndex = -1;
        activeIndex = -1;
        scrollOffset = 0;
    }

    /**
     * Locked or editable rows form break runs: build merges a consecutive run into one region, and
     * extractText copies their text.
     */
    private final boolean isBreak(int index) {
        Widget widget = (Widget)context.model.rows.elementAt(index);
        return widget.isLocked() || widget.isEditable();
    }

    /**
     * A selected row is handled as a nested ContentPane whose regions build splices in and whose
     * state reset invalidates.
     */
    private final boolean isSkipped(int index) {
        Widget widget = (Widget)context.model.rows.elementAt(index);
        return widget.isSelected();
    }

    /**
     * For each line, scans forward from its first cell while the cell's origin Y equals the row
     * number, and keeps the smallest minY and the largest maxY. Cells at minY 10 and 12 with maxY
     * 20 and 25 give IntPoint(10, 15), that is top 10 and height 15. When no cell matches, top
     * stays at Integer.MAX_VALUE and bottom at 0.
     */
    private void rebuildBounds() {
        int count = lines.size();
        IntPoint rowBounds[] = new IntPoint[count];
        for(int row = 0; row < count; row++) {
            IntHolder line = (IntHolder)lines.elementAt(row);
            int top = 0x7fffffff;
            int bottom = 0;
            for(int cell = line.getValue(); cell < cells.size(); cell++) {
                Region region = (Region)cells.elementAt(cell);
                // The early stop relies on each line's cells being contiguous and on their origin
                // Y matching the line's position, which the paged remapping in ensureBuilt keeps.
                if(region.getOriginY() != row)
                    break;
                if(region.minY < top)
                    top = region.minY;
                if(region.maxY > bottom)
                    bottom = region.maxY;
            }

            rowBounds[row] = new IntPoint(top, bottom - top);
        }

        bounds = rowBounds;
    }

    /**
     * Does nothing once cells exist. baseIndex is added to every cell position stored in lines and
     * chapters, and baseLine to every region's line number. Rows are visited through
     * findNextStart. model.cells lists the row indices where a new line is forced, and
     * model.columns lists the link entries that open chapters.
     */
    public final void build(int baseIndex, int baseLine) {
        if(cells != null) {
            return;
        }
        cells = new Vector();
        lines = new Vector();
        segments = new Vector();
        // nextBreak is the row index of the next forced line start, or Integer.MAX_VALUE when
        // there is none.
        int breakIndex = 0;
        int nextBreak = context.model.cells.size() <= breakIndex ? 0x7fffffff : ((Integer)context.model.cells
                .elementAt(breakIndex)).intValue();
        // A line is opened only by the first visible region after a break, so consecutive breaks
        // with nothing visible between them advance line only once.
        boolean newLine = true;
        int line = 0;
        int index = 0;
        // lineStart is the widget index stored as the start of the next line, beginning with the
        // first row's index.
        int lineStart = context.model.rows.size() <= 0 ? 0 : ((Widget)context.model.rows.elementAt(0))
                .getIndex();
        // lastPos is the most recent cell position recorded for closing chapters.
        int lastPos = -1;
        Vector openChapters = new Vector();
        int linkIndex = 0;
        while(index < context.model.rows.size()) {
            // On crossing a break, breakIndex is advanced past every break at or before index.
            // Once the final break has been passed, nextBreak becomes Integer.MAX_VALUE so no
            // further break fires.
            if(index >= nextBreak) {
                if(!newLine) {
                    newLine = true;
                    line++;
                }
                for(; index >= nextBreak && breakIndex < context.model.cells.size() - 1; nextBreak = ((Integer)context.model.cells
                        .elementAt(breakIndex)).intValue())
                    breakIndex++;

                if(index >= nextBreak && breakIndex == context.model.cells.size() - 1)
                    nextBreak = 0x7fffffff;
            }
            // Open chapters are checked newest first. A chapter closes once index reaches its
            // block offset, and ends at the position the current row's region is about to take
            // when that row sits exactly at the offset and is visible; otherwise it ends at the
            // last recorded position.
            if(openChapters.size() > 0) {
                for(int open = openChapters.size() - 1; open >= 0; open--) {
                    Chapter chapter = (Chapter)openChapters.elementAt(open);
                    LinkEntry block = chapter.getBlock();
                    if(index < block.getOffset()) {
                        lastPos = baseIndex + cells.size();
                        continue;
                    }
                    if(index == block.getOffset() && ((Widget)context.model.rows.elementAt(index)).isVisible()) {
                        lastPos = baseIndex + cells.size();
                    }
                    chapter.setEndPos(lastPos);
                    openChapters.removeElementAt(open);
                }

            }
            // Opens a chapter for each link whose anchor offset has been reached. Its start and
            // end are both the next cell position until it is closed.
            while(linkIndex < context.model.columns.size()) {
                LinkEntry link = (LinkEntry)context.model.columns.elementAt(linkIndex);
                if(index < link.getAnchorOffset()) {
                    break;
                }
                lastPos = baseIndex + cells.size();
                Chapter chapter = new Chapter(this, lastPos, lastPos, link, context.model);
                openChapters.addElement(chapter);
                segments.addElement(chapter);
                // skip links that have no end offset
                for(linkIndex++; linkIndex < context.model.columns.size() && ((LinkEntry)context.model.columns
                        .elementAt(linkIndex)).getOffset() == -1; linkIndex++)
                {
                    ;
                }
            }
            // A visible row becomes one region. If it starts a break run, runEnd extends the
            // region to the run's last row.
            Widget widget = (Widget)context.model.rows.elementAt(index);
            if(widget.isVisible()) {
                int runEnd = index;
                if(isBreak(index)) {
                    runEnd = findRunEnd(index);
                }
                // previousIndex is the preceding row's widget index, or 0 for the first row.
                int previousIndex = index <= 0 ? 0
                        : ((Widget)context.model.rows.elementAt(index - 1)).getIndex();
                int selectedIndex = ((Widget)context.model.rows.elementAt(runEnd)).getSelectedIndex();
                Region region = new Region(this, context, index, runEnd, line + baseLine, previousIndex, selectedIndex);
                region.computeBounds();
                // The first region after a break records a new line holding its cell position,
                // lineStart, and lineEnd. lineEnd is the selected index of the last row before the
                // next break.
                if(newLine) {
                    // Clamps Integer.MAX_VALUE to the row count, so nextBreak - 1 names the last
                    // row.
                    if(nextBreak - 1 >= context.model.rows.size())
                        nextBreak = context.model.rows.size();
                    int lineEnd = ((Widget)context.model.rows.elementAt(nextBreak - 1)).getSelectedIndex();
                    lines.addElement(new IntHolder(this, baseIndex + cells.size(), lineStart, lineEnd));
                    // The next line's start is the index of the last visible row at or before
                    // nextBreak - 1, or the first row's index when no such row is visible.
                    int last = nextBreak - 1;
                    if(last < context.model.rows.size()) {
                        for(; last >= 0
                                && !((Widget)context.model.rows.elementAt(last)).isVisible(); last--)
                        {
                            ;
                        }
                        if(last < 0) {
                            lineStart = context.model.rows.size() <= 0 ? 0
                                    : ((Widget)context.model.rows.elementAt(0)).getIndex();
                        } else {
                            lineStart = ((Widget)context.model.rows.elementAt(last)).getIndex();
                        }
                    } else {
                        lineStart = lineEnd;
                    }
                }
                newLine = false;
                cells.addElement(region);
            } else if(isSkipped(index)) {
                ContentPane pane = (ContentPane)context.model.rows.elementAt(index);
                pane.scrollTo(cells.size(), line);
                Vector rows = pane.getRows();
                Vector columns = pane.getColumns();
                Vector paneLinks = pane.getLinks();
                VectorUtil.addAll(cells, rows);
                VectorUtil.addAll(lines, columns);
                VectorUtil.addAll(segments, paneLinks);
                line += columns.size();
            }
            // findNextStart returns index itself when no later start exists, which ends the walk.
            int next = findNextStart(index, false);
            if(next == index) {
                break;
            }
            index = next;
        }
        // Chapters still open after the last row end at lastPos.
        if(openChapters.size() > 0) {
            while(0 < openChapters.size()) {
                Chapter chapter = (Chapter)openChapters.elementAt(0);
                chapter.setEndPos(lastPos);
                openChapters.removeElementAt(0);
            }

        }
        // Recomputed after the walk so that selectFirst can refuse when nothing is editable.
        anyActive = false;
        for(int cell = 0; cell < cells.size(); cell++) {
            Region region = (Region)cells.elementAt(cell);
            if(region.isEditable()) {
                anyActive = true;
            }
        }

    }

    /**
     * Returns the field itself, which is null before a build or after reset.
     */
    public final Vector getLines() {
        return lines;
    }

    public final Vector getCells() {
        return cells;
    }

    public final Vector getSegments() {
        return segments;
    }

    /**
     * Recomputes each region's bounds in place. Lines, chapters and the bounds array are left as
     * they are.
     */
    private void refreshCells() {
        for(int i = 0; i < cells.size(); i++) {
            Region region = (Region)cells.elementAt(i);
            region.computeBounds();
        }

    }

    /**
     * Sets dirty to true whatever the argument is, so the next ensureBuilt recomputes region
     * bounds instead of rebuilding.
     */
    public final void setDirty(boolean flag) {
        dirty = true;
    }

    /**
     * Returns the last row of the break run that starts at index, or index itself when that row is
     * not a break. With breaks at rows 4, 5 and 6 and row 7 not a break, findRunEnd(4) is 6. A
     * negative index gives -1.
     */
    private int findRunEnd(int index) {
        if(index < 0) {
            return -1;
        }
        int end = index;
        for(int k = index; k < context.model.rows.size() && isBreak(k); k++) {
            end = k;
        }

        return end;
    }

    /**
     * Scans forward from the end of the run at index for the next row that is a break, a nested
     * pane or an ElementView, so other rows are passed over by build. Returns index unchanged when
     * the rows run out first.
     */
    private int findNextStart(int index, boolean flag) {
        int start = index;
        int next = findRunEnd(index);
        Widget widget;
        do {
            next++;
            if(next >= context.model.rows.size()) {
                return start;
            }
            if(isBreak(next) || isSkipped(next)) {
                break;
            }
            widget = (Widget)context.model.rows.elementAt(next);
        } while(!(widget instanceof ElementView));
        // step back to the first widget of a run of breaks
        int runStart = next;
        // If the found row is a break, steps back to the first row of its run so the whole run
        // becomes one region.
        for(int k = next; k >= 0 && isBreak(k); k--) {
            runStart = k;
        }

        return runStart;
    }

    public final boolean isActive() {
        return active;
    }

    /**
     * Does nothing without a model. The first call builds, and when the model is paged it keeps
     * only regions inside the padded viewport, then renumbers cells, lines and chapters to match.
     */
    private final void ensureBuilt() {
        if(context.model == null)
            return;
        if(cells == null) {
            build(0, 0);
            if(context.model.isPaged()) {
                Vector cellMap = new Vector();
                Vector lineMap = new Vector();
                int removedCells = 0;
                int lineCount = 0;
                for(int k = 0; k < cells.size(); k++) {
                    Region region = (Region)cells.elementAt(k);
                    // A region is kept when one of its vertical edges lies in [paddingY, originY -
                    // paddingY) and one of its horizontal edges lies in [paddingX, originX -
                    // paddingX). For example, with paddingY 5 and originY 100 the vertical window
                    // is 5 to 94.
                    if((region.minY >= context.paddingY && region.minY < context.model.originY
                            - context.paddingY
                            || region.maxY >= context.paddingY && region.maxY < context.model.originY
                                    - context.paddingY)
                            && (region.minX >= context.paddingX && region.minX < context.model.originX
                                    - context.paddingX
                                    || region.maxX >= context.paddingX && region.maxX < context.model.originX
                                            - context.paddingX))
                    {
                        Region.setSelected(region, true);
                    } else {
                        Region.setSelected(region, false);
                        // removedCells is minus the number of cells dropped so far, so cellMap
                        // gives each old index its index after removal. If cell 1 of five is
                        // dropped, old cells 2, 3 and 4 map to 1, 2 and 3.
                        removedCells--;
                    }
                    cellMap.addElement(new Integer(k + removedCells));
                }

                int lineIndex = 0;
                int removedLines = 0;
                // lineCount advances on every pass, but lineIndex advances only for kept lines,
                // because removing a line shifts the next one into the same slot.
                for(; lineIndex < lines.size(); lineCount++) {
                    IntHolder holder = (IntHolder)lines.elementAt(lineIndex);
                    int first = holder.getValue();
                    // A line's cells run from its first cell to one before the next line's first
                    // cell, or to the last cell for the final line.
                    int last = lineIndex >= lines.size() - 1 ? cells.size() - 1
                            : ((IntHolder)lines.elementAt(lineIndex + 1)).getValue() - 1;
                    int firstVisible = -1;
                    for(int cell = first; cell <= last; cell++) {
                        Region region = (Region)cells.elementAt(cell);
                        if(!Region.isSelected(region)) {
                            continue;
                        }
                        firstVisible = cell;
                        break;
                    }

                    // A line with no kept cell is removed. lineMap maps each old line number to
                    // its new number, using the same negative-count scheme as cellMap.
                    if(firstVisible == -1) {
                        lines.removeElementAt(lineIndex);
                        removedLines--;
                    } else {
                        IntHolder current = (IntHolder)lines.elementAt(lineIndex);
                        IntHolder.setValue(current, firstVisible);
                        IntHolder.setValue(holder, ((Integer)cellMap.elementAt(firstVisible)).intValue());
                        lineIndex++;
                    }
                    lineMap.addElement(new Integer(lineCount + removedLines));
                }

                // Each chapter is narrowed to its first and last kept cells and remapped through
                // cellMap; a chapter with no kept cell is removed.
                int segmentIndex = 0;
                while(segmentIndex < segments.size()) {
                    Chapter chapter = (Chapter)segments.elementAt(segmentIndex);
                    int startPos = chapter.getStartPos();
                    int endPos = chapter.getEndPos();
                    int firstVisible = -1;
                    int lastVisible = -1;
                    for(int cell = startPos; cell <= endPos; cell++) {
                        Region region = (Region)cells.elementAt(cell);
                        if(!Region.isSelected(region)) {
                            continue;
                        }
                        if(firstVisible == -1) {
                            firstVisible = cell;
                        }
                        lastVisible = cell;
                    }

                    if(firstVisible == -1) {
                        segments.removeElementAt(segmentIndex);
                        continue;
                    }
                    Chapter.setStartPos(chapter, ((Integer)cellMap.elementAt(firstVisible)).intValue());
                    Chapter.setEndPosOf(chapter, ((Integer)cellMap.elementAt(lastVisible)).intValue());
                    segmentIndex++;
                }

                // Hidden regions are removed only now, because the line and chapter passes above
                // still read the old cell indices. Each kept region's line number is remapped
                // through lineMap.
                for(int cellIndex = 0; cellIndex < cells.size();) {
                    Region region = (Region)cells.elementAt(cellIndex);
                    if(!Region.isSelected(region)) {
                        cells.removeElementAt(cellIndex);
                    } else {
                        Region.setOriginY(region, ((Integer)lineMap.elementAt(region.getOriginY())).intValue());
                        cellIndex++;
                    }
                }

            }
            // Bounds are rebuilt after build and pruning so that bounds[row] matches the final
            // lines.
            rebuildBounds();
            dirty = false;
        } else if(dirty) {
            refreshCells();
            dirty = false;
        }
    }

    /**
     * Returns false when no region is editable. On first use the anchor starts at cell 0 and, if
     * that cell is not editable, advance moves it to the next editable cell and records the scroll
     * column. An existing anchor is kept. The active end then collapses onto the anchor and the
     * selection is shown.
     */
    public final boolean selectFirst() {
        ensureBuilt();
        if(!anyActive) {
            return false;
        }
        context.scroller.setSelected(false);
        if(anchorIndex == -1) {
            anchorIndex = 0;
            Region region = (Region)cells.elementAt(anchorIndex);
            if(!region.isEditable()) {
                advance();
            } else {
                updateScroll(anchorIndex);
            }
        }
        activeIndex = anchorIndex;
        setActive(true);
        updateRange();
        return true;
    }

    /**
     * Only deactivation calls updateRange, which then leaves selectedItems empty; callers that
     * activate run updateRange themselves.
     */
    public final void setActive(boolean flag) {
        active = flag;
        if(!flag) {
            updateRange();
        }
    }

    /**
     * Nested panes are invalidated before the vectors are dropped. Because cells is null by the
     * time setActive(false) runs, updateRange returns at once and selectedItems stays null.
     */
    public final void reset() {
        if(context.model != null) {
            for(int i = 0; i < context.model.rows.size(); i++) {
                if(!isSkipped(i)) {
                    continue;
                }
                ContentPane pane = (ContentPane)context.model.rows.elementAt(i);
                pane.invalidate();
            }

        }
        cells = null;
        lines = null;
        bounds = null;
        segments = null;
        selectedItems = null;
        anchorIndex = -1;
        activeIndex = -1;
        setActive(false);
        context.scroller.setSelected(false);
        context.scroller.clearSelection();
    }

    public final void setOffset(int value) {
        offset = value;
    }

    public final int getOffset() {
        return offset;
    }

    public final int getStartIndex() {
        return startIndex;
    }

    public final int getEndIndex() {
        return endIndex;
    }

    /**
     * Walks rows from from to to inclusive. Locked or editable rows append their text without
     * counting, and other focusable rows append a space and count one. The walk stops when the
     * count reaches the limit, which is capped at 50. The "..." suffix is added only when the
     * count reaches 50, so with limit 3 the walk stops after three spaces and adds no suffix.
     * Indices outside the rows give "".
     */
    public final String extractText(int from, int to, int limit) {
        if(limit > 50) {
            limit = 50;
        }
        StringBuffer stringbuffer = new StringBuffer();
        if(from < 0 || from >= context.model.rows.size() || to < 0 || to >= context.model.rows.size()) {
            return "";
        }
        int count = 0;
        int index = from;
        do {
            if(index > to || count >= limit) {
                break;
            }
            Widget widget = (Widget)context.model.rows.elementAt(index);
            if(widget.isLocked() || widget.isEditable()) {
                stringbuffer.append(widget.toString());
            } else if(widget.canFocus()) {
                stringbuffer.append(' ');
                count++;
            }
            index++;
        } while(true);
        if(count >= 50) {
            stringbuffer.append("...");
        }
        return stringbuffer.toString();
    }

    /**
     * Extracts text from the start row of the lower selected cell to the end row of the higher
     * one, so the order of anchor and active does not matter.
     */
    public final String getText() {
        int first = minIndex();
        int last = maxIndex();
        return extractText(Region.startIndexOf((Region)cells.elementAt(first)),
                Region.endIndexOf((Region)cells.elementAt(last)), 50);
    }

    /**
     * With minX 40, maxX 60 and a container originX of 10, scrollOffset becomes 50 - 10 = 40.
     */
    private void updateScroll(int index) {
        Region region = (Region)cells.elementAt(index);
        scrollOffset = (region.minX + region.maxX) / 2 - region.getContainer().originX;
    }

    /**
     * Within line row, returns the last editable cell whose left edge, relative to its container,
     * is at or left of x. Falls back to the line's first cell when no such cell is editable. With
     * left edges 0, 30 and 60 and x 40, an editable second cell is chosen.
     */
    private int findVisibleStart(int row, int x) {
        IntHolder holder = (IntHolder)lines.elementAt(row);
        int first = holder.getValue();
        int result = first;
        Region region;
        for(int cell = first; cell < cells.size() && (region = (Region)cells.elementAt(cell)).getOriginY() == row
                && region.minX - region.getContainer().originX <= x; cell++)
        {
            if(region.isEditable()) {
                result = cell;
            }
        }

        return result;
    }

    /**
     * Picks the cell nearest scrollOffset on the line above. From the first line it wraps to the
     * last line, or with wrap false it returns index. When the picked cell is not editable it
     * moves to the previous editable cell, which may be on an earlier line. If that search cannot
     * move, the method returns index.
     */
    private int stepPrevious(int index, boolean wrap) {
        Region region = (Region)cells.elementAt(index);
        int row = region.getOriginY();
        if(row == 0) {
            if(!wrap) {
                return index;
            }
            row = lines.size() - 1;
        } else {
            row--;
        }
        int target = findVisibleStart(row, scrollOffset);
        Region targetRegion = (Region)cells.elementAt(target);
        if(!targetRegion.isEditable()) {
            int previous = prevSelectable(target, wrap);
            if(previous == target) {
                return index;
            }
            target = previous;
        }
        return target;
    }

    private int stepNext(int index, boolean wrap) {
        Region region = (Region)cells.elementAt(index);
        int row = region.getOriginY();
        if(row >= lines.size() - 1) {
            if(!wrap) {
                return index;
            }
            row = 0;
        } else {
            row++;
        }
        int target = findVisibleStart(row, scrollOffset);
        Region targetRegion = (Region)cells.elementAt(target);
        if(!targetRegion.isEditable()) {
            int next = nextSelectable(target, wrap);
            if(next == target) {
                return index;
            }
            target = next;
        }
        return target;
    }

    /**
     * Scans backward for an editable cell, wrapping to the last cell when wrap is set. Without
     * wrap it returns index at the start of the list. With wrap, an editable index that is the
     * only editable cell returns itself.
     */
    private int prevSelectable(int index, boolean wrap) {
        int current = index;
        do {
            current--;
            if(current < 0) {
                if(!wrap) {
                    return index;
                }
                current = cells.size() - 1;
            }
            Region region = (Region)cells.elementAt(current);
            if(region.isEditable()) {
                return current;
            }
        } while(true);
    }

    /**
     * Forward counterpart of prevSelectable, wrapping to cell 0.
     */
    private int nextSelectable(int index, boolean wrap) {
        int current = index;
        do {
            current++;
            if(current > cells.size() - 1) {
                if(!wrap) {
                    return index;
                }
                current = 0;
            }
            Region region = (Region)cells.elementAt(current);
            if(region.isEditable()) {
                return current;
            }
        } while(true);
    }

    /**
     * Moves both ends to the next editable cell, wrapping around, and records its column. Returns
     * false when no other editable cell exists.
     */
    private boolean advance() {
        int next = nextSelectable(anchorIndex, true);
        if(next == anchorIndex) {
            return false;
        }
        anchorIndex = next;
        activeIndex = next;
        updateScroll(next);
        return true;
    }

    /**
     * Moves anchor and active together. Direction 2 goes to the previous editable cell, 3 to the
     * line above, 1 to the line below, and any other value to the next editable cell, all with
     * wrapping. Vertical moves keep scrollOffset, so repeated up or down moves hold their column,
     * while horizontal moves update it. When nothing moves, the selection data is left untouched.
     */
    public final boolean navigate(int direction) {
        boolean moved;
        switch(direction) {
        case 2: {
            int previous = prevSelectable(anchorIndex, true);
            if(previous == anchorIndex) {
                moved = false;
            } else {
                anchorIndex = previous;
                activeIndex = previous;
                updateScroll(previous);
                moved = true;
            }
            break;
        }

        case 3: {
            int above = stepPrevious(anchorIndex, true);
            if(above == anchorIndex) {
                moved = false;
            } else {
                anchorIndex = above;
                activeIndex = above;
                moved = true;
            }
            break;
        }

        case 1: {
            int below = stepNext(anchorIndex, true);
            if(below == anchorIndex) {
                moved = false;
            } else {
                anchorIndex = below;
                activeIndex = below;
                moved = true;
            }
            break;
        }

        default:
            moved = advance();
            break;
        }
        if(!moved) {
            return false;
        } else {
            updateRange();
            return true;
        }
    }

    /**
     * True when index is the last editable cell of its line, that is when the next editable cell
     * is on another line or there is none.
     */
    private boolean isCellBoundary(int index) {
        int next = nextSelectable(index, false);
        if(next == index) {
            return true;
        }
        Region region = (Region)cells.elementAt(index);
        Region nextRegion = (Region)cells.elementAt(next);
        if(region.getOriginY() != nextRegion.getOriginY()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Snaps the active end to the first cell of its line, or to the next editable cell after it
     * when the first is not editable. Returns false when the active end is already there.
     */
    private boolean moveUp() {
        int current = activeIndex;
        Region region = (Region)cells.elementAt(current);
        int row = region.getOriginY();
        IntHolder holder = (IntHolder)lines.elementAt(row);
        int target = holder.getValue();
        Region targetRegion = (Region)cells.elementAt(target);
        if(!targetRegion.isEditable()) {
            target = nextSelectable(target, false);
        }
        if(target == activeIndex) {
            return false;
        } else {
            activeIndex = target;
            return true;
        }
    }

    /**
     * Snaps the active end to the last cell of its line: one before the next line's first cell, or
     * the final cell on the last line. When that cell is not editable it steps back to the
     * previous editable cell.
     */
    private boolean moveDown() {
        int current = activeIndex;
        Region region = (Region)cells.elementAt(current);
        int nextRow;
        int target = (nextRow = region.getOriginY() + 1) <= lines.size() - 1 ? ((IntHolder)lines.elementAt(nextRow))
                .getValue() - 1 : cells.size() - 1;
        Region targetRegion = (Region)cells.elementAt(target);
        if(!targetRegion.isEditable()) {
            target = prevSelectable(target, false);
        }
        if(target == activeIndex) {
            return false;
        } else {
            activeIndex = target;
            return true;
        }
    }

    /**
     * Extends the selection by moving only the active end, using the same direction codes as
     * navigate and without wrapping. The anchor stays put, so the selection grows or shrinks
     * around it.
     */
    public final boolean moveCursor(int direction) {
        boolean moved;
        switch(direction) {
        // Up: when both ends share a line and the active cell is not the first editable cell of
        // that line, it first snaps to the line start.
        case 3: {
            Region anchorRegion = (Region)cells.elementAt(anchorIndex);
            int anchorRow = anchorRegion.getOriginY();
            Region activeRegion = (Region)cells.elementAt(activeIndex);
            int activeRow = activeRegion.getOriginY();
            boolean extendDown;
            if(anchorRow == activeRow) {
                int current = activeIndex;
                int previous = prevSelectable(current, false);
                boolean rowStart;
                if(previous == current) {
                    rowStart = true;
                } else {
                    Region currentRegion = (Region)cells.elementAt(current);
                    Region previousRegion = (Region)cells.elementAt(previous);
                    rowStart = currentRegion.getOriginY() != previousRegion.getOriginY();
                }
                if(!rowStart) {
                    moved = moveUp();
                    break;
                }
                extendDown = false;
            } else if(anchorRow < activeRow) {
                extendDown = true;
            } else {
                extendDown = false;
            }
            // With no line above, the active end only snaps to its line start.
            int above = stepPrevious(activeIndex, false);
            if(above == activeIndex) {
                moved = moveUp();
            } else {
                activeIndex = above;
                if(extendDown) {
                    moveDown();
                } else {
                    moveUp();
                }
                moved = true;
            }
            break;
        }

        // Left moves to the previous editable cell and records its column for later vertical
        // moves.
        case 2: {
            int previous = prevSelectable(activeIndex, false);
            if(previous == activeIndex) {
                moved = false;
            } else {
                activeIndex = previous;
                updateScroll(previous);
                moved = true;
            }
            break;
        }

        // Down: when the anchor is at or above the active line and the active cell is not at its
        // line end, it first snaps to the line end. Otherwise it steps to the next line and snaps
        // to that line's end, or to its start when the anchor lies below.
        case 1: {
            Region anchorRegion = (Region)cells.elementAt(anchorIndex);
            int anchorRow = anchorRegion.getOriginY();
            Region activeRegion = (Region)cells.elementAt(activeIndex);
            int activeRow = activeRegion.getOriginY();
            boolean extendDown;
            if(anchorRow <= activeRow) {
                if(!isCellBoundary(activeIndex)) {
                    moved = moveDown();
                    break;
                }
                extendDown = true;
            } else {
                extendDown = false;
            }
            int below = stepNext(activeIndex, false);
            if(below == activeIndex) {
                moved = moveDown();
            } else {
                activeIndex = below;
                if(extendDown) {
                    moveDown();
                } else {
                    moveUp();
                }
                moved = true;
            }
            break;
        }

        default: {
            int next = nextSelectable(activeIndex, false);
            if(next == activeIndex) {
                moved = false;
            } else {
                activeIndex = next;
                updateScroll(next);
                moved = true;
            }
            break;
        }
        }
        if(!moved) {
            return false;
        } else {
            updateRange();
            return true;
        }
    }

    public final Vector getSelectedItems() {
        return selectedItems;
    }

    /**
     * Weight of the lower-indexed selected cell; getEndOffset returns the rank of the higher one.
     */
    public final int getStartOffset() {
        int first = minIndex();
        Region region = (Region)cells.elementAt(first);
        return region.getWeight();
    }

    public final int getEndOffset() {
        int last = maxIndex();
        Region region = (Region)cells.elementAt(last);
        return region.getRank();
    }

    /**
     * Returns the container of the region whose distanceTo(x, y) is smallest; with strict
     * comparison the earliest cell wins a tie. Null when there are no cells.
     */
    private LayoutNode itemAt(int x, int y) {
        int best = 0x7fffffff;
        LayoutNode closest = null;
        for(int cell = 0; cell < cells.size(); cell++) {
            Region region = (Region)cells.elementAt(cell);
            LayoutNode container = region.getContainer();
            int distance;
            if((distance = region.distanceTo(x, y)) < best) {
                best = distance;
                closest = container;
            }
        }

        return closest;
    }

    /**
     * Selects from a start point to an end point. Each point resolves to the container of its
     * nearest region, the start cell is searched in the start container and the end cell in the
     * end container, and a miss falls back to the last cell.
     */
    public final boolean selectRange(int startX, int startY, int endX, int endY) {
        context.scroller.setSelected(false);
        ensureBuilt();
        // Without a model nothing is built and cells stays null.
        if(cells == null || cells.size() == 0) {
            return false;
        }
        LayoutNode startNode = itemAt(startX, startY);
        LayoutNode endNode = itemAt(endX, endY);
        if(cells.size() == 0) {
            return false;
        }
        int first = findStartCell(startX, startY, startNode);
        int last = findEndCell(endX, endY, endNode);
        if(first == -1) {
            first = cells.size() - 1;
        }
        if(last == -1) {
            last = cells.size() - 1;
        }
        // A backward drag gives first > last, so both searches are repeated with the points
        // swapped. This keeps anchor at or before active.
        if(first > last) {
            first = findStartCell(endX, endY, endNode);
            last = findEndCell(startX, startY, startNode);
            if(first == -1) {
                first = cells.size() - 1;
            }
            if(last == -1) {
                last = cells.size() - 1;
            }
        }
        if(first == -1) {
            return false;
        } else {
            setActive(true);
            anchorIndex = first;
            activeIndex = last;
            updateRange();
            return true;
        }
    }

    /**
     * Returns the first editable cell in the container whose line is at or below y, or whose line
     * contains y with x at or left of the cell's right edge. With a line top of 100, a height of
     * 20, y 110 and x 50, that is the first editable cell there with maxX of at least 50. Returns
     * -1 if none.
     */
    private int findStartCell(int x, int y, LayoutNode layoutnode) {
        for(int cell = 0; cell < cells.size(); cell++) {
            Region region = (Region)cells.elementAt(cell);
            if(region.isEditable() && region.getContainer() == layoutnode) {
                int row = region.getOriginY();
                IntPoint intpoint = bounds[row];
                if(y <= intpoint.x) {
                    return cell;
                }
                if(y >= intpoint.x && y < intpoint.x + intpoint.y && x <= region.maxX) {
                    return cell;
                }
            }
        }

        return -1;
    }

    /**
     * Remembers each editable cell of the container until it reaches a line whose bottom is below
     * y. There it returns the cell before the current one, the preceding entry in cells whether or
     * not it is editable, when y is above that line or the cell's left edge is past x. Returns 0
     * at cell 0 and the last cell when the scan ends.
     */
    private int findEndCell(int x, int y, LayoutNode layoutnode) {
        int cell = 0;
        int result = cells.size() - 1;
        for(; cell < cells.size(); cell++) {
            Region region = (Region)cells.elementAt(cell);
            if(!region.isEditable() || region.getContainer() != layoutnode) {
                continue;
            }
            result = cell;
            int row = region.getOriginY();
            IntPoint intpoint = bounds[row];
            if(intpoint.x + intpoint.y > y) {
                if(y < intpoint.x || y >= intpoint.x + intpoint.y) {
                    if(cell == 0) {
                        return 0;
                    } else {
                        return cell - 1;
                    }
                }
                if(region.minX > x) {
                    if(cell == 0) {
                        return 0;
                    } else {
                        return cell - 1;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Appends to the context's children, synchronized on this navigator.
     */
    public final synchronized void addListener(Rgb listener) {
        context.children.addElement(listener);
    }

    /**
     * Walks the selected cells from low to high and starts a new group each time the container
     * changes. Each group's container is added to selectedItems, and its cursor gets the start
     * index of the group's first region and the end index of its last. For cells 3 to 7 with 3 and
     * 4 in A and 5 to 7 in B, A's cursor spans regions 3 to 4 and B's spans 5 to 7. A container
     * met again in a later group is added again, and its cursor keeps the later group's values.
     */
    private void updateRange() {
        if(cells == null) {
            return;
        }
        selectedItems = new Vector();
        if(!active) {
            return;
        }
        int first = minIndex();
        int last = maxIndex();
        LayoutNode layoutnode = null;
        int rangeStart = -1;
        int rangeEnd = -1;
        for(int cell = first; cell <= last; cell++) {
            Region region = (Region)cells.elementAt(cell);
            if(region.getContainer() != layoutnode) {
                if(layoutnode != null) {
                    ((SelectionNavigator)layoutnode.cursor).startIndex = rangeStart;
                    ((SelectionNavigator)layoutnode.cursor).endIndex = rangeEnd;
                }
                layoutnode = region.getContainer();
                selectedItems.addElement(layoutnode);
                rangeStart = region.getStartIndex();
            }
            rangeEnd = region.getEndIndex();
        }

        if(layoutnode != null) {
            ((SelectionNavigator)layoutnode.cursor).startIndex = rangeStart;
            ((SelectionNavigator)layoutnode.cursor).endIndex = rangeEnd;
        }
    }

    /**
     * minIndex and maxIndex order the two ends, so anchor and active may lie either way round.
     */
    private int minIndex() {
        return anchorIndex >= activeIndex ? activeIndex : anchorIndex;
    }

    private int maxIndex() {
        return anchorIndex >= activeIndex ? anchorIndex : activeIndex;
    }

    /**
     * Lets other code in the package force the lazy build, including paged pruning and bounds,
     * before the navigator is read.
     */
    static void prepare(SelectionNavigator cursor) {
        cursor.ensureBuilt();
    }
}
