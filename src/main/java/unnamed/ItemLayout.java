/*
 * Holds the rows of a laid-out page or table cell and paints them, either directly or through an
 * off-screen overlay bitmap. Callers fill the item list with setItems or assignItems, and call
 * clearAll or reset before reuse; highlight ranges are set with applySelection. paintRange first
 * draws highlight rectangles for the selected character ranges through paintItems, then draws
 * every row on top through paintShuffled. When an overlay exists, the result is kept, and the
 * painted flag makes later calls skip redrawing until applySelection or clearAll clears it.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class ItemLayout
{
    /**
     * Row widgets in layout order. findRuns, paintItems and paintShuffled index straight into this
     * vector, so every row index passed in by callers refers to a position here.
     */
    final Vector rows;
    final Vector columns;
    final Vector cells;
    final Vector spans;
    final Vector marks;
    private boolean dirty;
    private Vector selectedItems;
    private Vector visibleItems;
    private int anchorIndex;
    private byte[] pixelData;
    private ExpressionStack renderer;
    private BitmapSource overlay;
    /**
     * Set only after a buffered paint. LayoutNode reads it to decide whether highlights go under
     * the rows or are drawn after them.
     */
    private boolean painted;
    public int originX;
    public int originY;
    private boolean focused;
    private int focusIndex;
    private Random random;
    /** True for the page layout, false for a table cell. */
    private final boolean paged;

    ItemLayout(ImageDecoder parent, int x, int y)
    {
        this(parent, x, y, true);
    }

    ItemLayout(ImageDecoder parent, int x, int y, boolean paged)
    {
        selectedItems = null;
        rows = new Vector();
        columns = new Vector();
        cells = new Vector();
        spans = new Vector();
        marks = new Vector();
        dirty = false;
        visibleItems = new Vector();
        anchorIndex = -1;
        pixelData = null;
        painted = false;
        originX = x;
        originY = y;
        random = new Random();
        // The seed mixes a fixed constant with the origin, the row count and the current time. The
        // row count is always zero at this point because rows was just created.
        long seed = 0xdeadbeefdeadbeefL;
        seed ^= y << 8;
        seed ^= x << 16;
        seed ^= rows.size() << 24;
        seed ^= System.currentTimeMillis();
        random.setSeed(seed);
        this.paged = paged;
        if(paged)
            overlay = null;
    }

    /**
     * Empties every vector and drops the items, anchor, pixel data and renderer, but keeps the
     * origin, the paged flag and the overlay. Because rows is already empty when invalidate runs,
     * that call only clears the stored selection and the painted flag.
     */
    final void clearAll()
    {
        rows.removeAllElements();
        columns.removeAllElements();
        cells.removeAllElements();
        spans.removeAllElements();
        marks.removeAllElements();
        dirty = false;
        visibleItems = null;
        invalidate();
        anchorIndex = -1;
        pixelData = null;
        renderer = null;
        painted = false;
    }

    /**
     * Clears state, moves the origin and drops any overlay bitmap, so later paints draw straight
     * onto the given target.
     */
    final void reset(ImageDecoder source, int x, int y)
    {
        clearAll();
        originX = x;
        originY = y;
        if(overlay != null)
            overlay = null;
    }

    /**
     * Copies the array into a new vector sized to it, so later changes to the array do not reach
     * the stored list. clearAll runs first, so the previous rows and selection are gone before the
     * new items are stored.
     */
    final void setItems(Widget widgets[], int anchor, byte[] pixels, ExpressionStack renderer)
    {
        clearAll();
        Vector items = new Vector(widgets.length);
        for(int i = 0; i < widgets.length; i++)
            items.addElement(widgets[i]);

        assignItems(items, anchor, pixels, renderer);
    }

    /**
     * Stores the vector itself and clears nothing; earlier rows and selection stay unless the
     * caller cleared them, as setItems does.
     */
    final void assignItems(Vector source, int start, byte bitmapData[], ExpressionStack parent)
    {
        visibleItems = source;
        anchorIndex = start;
        pixelData = bitmapData;
        renderer = parent;
    }

    final Vector getItems()
    {
        return visibleItems;
    }

    /**
     * Returns the index of the first row, or 0 when there are no rows.
     */
    final int getFirstGap()
    {
        if(rows.size() > 0)
            return ((Widget)rows.elementAt(0)).getIndex();
        return 0;
    }

    final int getAnchorIndex()
    {
        return anchorIndex;
    }

    final byte[] getPixelData()
    {
        return pixelData;
    }

    final ExpressionStack getRenderer()
    {
        return renderer;
    }

    final void markDirty()
    {
        dirty = true;
    }

    final boolean isDirty()
    {
        return dirty;
    }

    final synchronized void invalidate()
    {
        applySelection(null);
    }

    /**
     * Every row reporting isSelected must be a ContentPane, since the cast would otherwise throw;
     * each such row receives the new selection. Resetting painted makes the next paintRange redraw
     * the buffered image.
     */
    final synchronized void applySelection(Vector selection)
    {
        selectedItems = selection;
        for(int i = 0; i < rows.size(); i++)
        {
            Widget row = (Widget)rows.elementAt(i);
            if(row.isSelected())
            {
                ContentPane cell = (ContentPane)row;
                cell.setItems(selection);
            }
        }

        painted = false;
    }

    public final boolean isPainted()
    {
        return painted;
    }

    public final synchronized void paintAll(GraphicsWrapper g, int w, int h, int color)
    {
        paintRange(g, 0, 0, w, h, color);
    }

    public final synchronized void paintRange(GraphicsWrapper target, int paintX, int paintY, int paintWidth, int paintHeight, int backgroundColor)
    {
        int rowCount = rows.size();
        // With a target, a current buffered image is not redrawn. A null target (as
        // ItemLoaderThread gives paintAll) bypasses this check.
        if(painted && target != null)
            return;
        // With an overlay, rows are drawn into its bitmap at its own 0,0; otherwise they go
        // directly onto the target at paintX, paintY. A null drawing surface ends the call.
        GraphicsWrapper graphics;
        boolean useBuffer;
        if(overlay != null)
        {
            graphics = overlay.getBitmap();
            useBuffer = true;
        } else
        {
            graphics = target;
            useBuffer = false;
        }
        if(graphics == null)
            return;
        int drawX;
        int drawY;
        if(useBuffer)
        {
            drawX = 0;
            drawY = 0;
        } else
        {
            drawX = paintX;
            drawY = paintY;
        }
        // Only the bitmap is cleared to the background colour here. When drawing directly, the
        // caller clears the area itself, as LayoutNode.paintRegion does.
        if(useBuffer)
        {
            graphics.setColor(backgroundColor);
            graphics.fillRect(0, 0, paintWidth, paintHeight);
        }
        // Highlight rectangles go down before the rows so that the text is drawn over them.
        paintItems(graphics, drawX, drawY, selectedItems, false);
        paintShuffled(graphics, drawX, drawY, 0, rowCount);
        // Only buffered painting marks the image as current, so direct drawing repeats the full
        // paint on every call.
        if(useBuffer)
            painted = true;
    }

    /**
     * Paints the rows from startIndex up to endIndex - 1. An empty or reversed range paints
     * nothing.
     */
    private void paintShuffled(GraphicsWrapper graphics, int drawX, int drawY, int startIndex, int endIndex)
    {
        Widget.resetCache();
        int total = endIndex >= startIndex ? endIndex - startIndex : 0;
        int indexes[] = new int[total];
        for(int i = 0; i < total; i++)
            indexes[i] = i + startIndex;

        // Despite the swaps, rows are visited in ascending order. The front half is taken from
        // front to back while the tail is copied into the freed slots in reverse, and those slots
        // are then read from the end. For four rows starting at 0, the order is 0, 1, 2, 3.
        int pointer = 0;
        for(int remaining = total; remaining > 0; )
        {
            int swapIndex;
            if(pointer < remaining)
                swapIndex = pointer++;
            else
                swapIndex = remaining - 1;
            int logicalIndex = indexes[swapIndex];
            indexes[swapIndex] = indexes[remaining - 1];
            remaining--;
            Widget current = (Widget)rows.elementAt(logicalIndex);
            // Locked or editable rows get filler and strike lines drawn before the row itself; a
            // strike line takes the row's own colour.
            if(current.isLocked() || current.isEditable())
            {
                // For an underlined row, the loop looks back past focusable plain rows for the
                // nearest locked or editable row. A plain row that cannot take focus stops the
                // search, and the earlier row is used only if it is underlined too.
                if(current.getOwner().getFont().isUnderlined())
                {
                    Widget independent = null;
                    for(int k = logicalIndex - 1; k >= 0; k--)
                    {
                        Widget prior = (Widget)rows.elementAt(k);
                        if(!prior.isLocked() && !prior.isEditable())
                        {
                            if(!prior.canFocus())
                                break;
                            continue;
                        }
                        if(prior.getOwner().getFont().isUnderlined())
                            independent = prior;
                        break;
                    }

                    if(independent != null)
                    {
                        // Fills the gap after the earlier row. For example, an earlier row at x 10
                        // with width 20 and a current row at x 50 give deltaX 20. With a space
                        // width of 8, that yields 20 / 8 + 1 = 3 characters.
                        int baseX = independent.getXPos() + independent.getWidth();
                        int deltaX;
                        if((deltaX = current.getXPos() - baseX) > 0)
                        {
                            RenderParams ctx;
                            int startY;
                            // A locked row is treated as a TextChain, so the filler continues in
                            // its last style from its end position. Otherwise the filler uses the
                            // earlier row's own style and its top.
                            if(independent.isLocked())
                            {
                                ctx = ((TextChain)independent).getLastStyle();
                                startY = ((TextChain)independent).getEnd();
                            } else
                            {
                                ctx = independent.getOwner();
                                startY = independent.getYPos();
                            }
                            int charCount;
                            if((charCount = deltaX / ctx.getFont().spaceWidth() + 1) < 0)
                                charCount = 0;
                            // The filler run takes the earlier row's selected index as its own
                            // index.
                            TextRun baseRun;
                            (baseRun = new TextRun(charCount, ctx)).setIndex(independent.getSelectedIndex());
                            TextChain decorated;
                            (decorated = new TextChain(baseRun)).setXPos(baseX);
                            decorated.setYPos(startY);
                            decorated.paint(graphics, drawX, drawY);
                        }
                    }
                }
                if(current.getOwner().isWrap())
                {
                    // Same backward search for a wrapped row, except that it stops before row 0,
                    // so the first row is never taken as the preceding one.
                    Widget preceding = null;
                    for(int k = logicalIndex - 1; k > 0; k--)
                    {
                        Widget candidate = (Widget)rows.elementAt(k);
                        if(!candidate.isLocked() && !candidate.isEditable())
                        {
                            if(!candidate.canFocus())
                                break;
                            continue;
                        }
                        if(candidate.getOwner().isWrap())
                            preceding = candidate;
                        break;
                    }

                    // lineY is the vertical middle, rounded down from height + 1 halved. For
                    // example, a row at y 40 with height 9 gives 40 + 5 = 45.
                    int lineY = current.getYPos() + (current.getHeight() + 1 >> 1);
                    current.syncCache(graphics);
                    graphics.drawLine(drawX + current.getXPos(), drawY + lineY, drawX + current.getXPos() + current.getWidth(), drawY + lineY);
                    // When the preceding row's bottom matches this row's bottom, the line is
                    // carried across the gap between the two rows.
                    if(preceding != null && preceding.getYPos() + preceding.getHeight() == current.getYPos() + current.getHeight())
                        graphics.drawLine(drawX + (preceding.getXPos() + preceding.getWidth()), drawY + lineY, drawX + current.getXPos(), drawY + lineY);
                }
            }
            current.paint(graphics, drawX, drawY);
        }

    }

    /**
     * Builds one rectangle per visual line of rows from startIndex to endIndex inclusive, offset
     * by originX and originY. Out-of-range or reversed bounds give an empty vector. Both ends are
     * then trimmed past rows that can take focus, so a range made only of such rows yields no
     * rectangle.
     */
    final Vector findRuns(int startIndex, int endIndex, int originX, int originY)
    {
        Vector runs = new Vector();
        if(startIndex < 0 || startIndex >= rows.size() || endIndex < 0 || endIndex >= rows.size() || endIndex < startIndex)
            return runs;
        for(; startIndex < rows.size() && ((Widget)rows.elementAt(startIndex)).canFocus(); startIndex++);
        if(startIndex >= rows.size())
            return runs;
        for(; endIndex > startIndex && ((Widget)rows.elementAt(endIndex)).canFocus(); endIndex--);
        boolean active = false;
        int bottom = 0;
        int left = 0;
        int top = 0;
        int width = 0;
        int height = 0;
        int index = startIndex;
        do
        {
            // The loop runs one step past endIndex with a null row, so that an open run is
            // flushed.
            if(index > endIndex + 1)
                break;
            Widget current = null;
            if(index <= endIndex)
                current = (Widget)rows.elementAt(index);
            if(active)
            {
                boolean flush = false;
                if(current == null)
                    flush = true;
                else
                if(current.isSelected())
                    flush = true;
                else
                if(current.getYPos() >= bottom)
                    flush = true;
                // A flush does not advance index, so the row that ended the run starts the next
                // one.
                if(flush)
                {
                    runs.addElement(new Rect(originX + left, originY + top, width, height));
                    active = false;
                    continue;
                }
                // While extending a run, bottom grows to the lowest edge, top shrinks to the
                // highest, and width reaches from the run's left to this row's right edge.
                int edge;
                if((edge = current.getYPos() + current.getHeight()) >= bottom)
                    bottom = edge;
                if(current.getYPos() < top)
                    top = current.getYPos();
                int heightCandidate;
                if((heightCandidate = bottom - top) > height)
                    height = heightCandidate;
                width = current.getXPos() + current.getWidth() - left;
                index++;
                continue;
            }
            if(current == null)
                break;
            // Selected rows are skipped and reset width to 0, so the next run starts at its own
            // top rather than at the previous bottom.
            if(current.isSelected())
            {
                width = 0;
                index++;
                continue;
            }
            // When a new run starts after an earlier one, its top is the earlier run's bottom, so
            // the lines abut. For example, a row at y 0 with height 10 followed by a row at y 12
            // with height 10 gives runs of height 10 and 12, the second starting at y 10.
            left = current.getXPos();
            if(width == 0)
                top = current.getYPos();
            else
                top = bottom;
            width = current.getWidth();
            bottom = current.getYPos() + current.getHeight();
            height = bottom - top;
            active = true;
            index++;
        } while(true);
        return runs;
    }

    /**
     * A highlight whose blue component is zero or more fills each run with that colour; a null
     * highlight or a negative blue draws each run with drawHighlightRect instead. With repaintRows
     * set, rows startIndex to endIndex inclusive are painted again over the fill.
     */
    final void paintSpan(GraphicsWrapper target, int originX, int originY, int startIndex, int endIndex, Rgb highlight, boolean repaintRows)
    {
        if(highlight != null && highlight.getBlue() >= 0)
            target.setColor(highlight.getBlue());
        Vector targets = findRuns(startIndex, endIndex, originX, originY);
        for(int i = 0; i < targets.size(); i++)
        {
            Rect selectionRect = (Rect)targets.elementAt(i);
            if(highlight != null && highlight.getBlue() >= 0)
                target.fillRect(selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height);
            else
                target.drawHighlightRect(selectionRect.x, selectionRect.y, selectionRect.width, selectionRect.height);
        }

        if(repaintRows)
            paintShuffled(target, originX, originY, startIndex, endIndex + 1);
    }

    /**
     * Each element of selection is an Rgb whose red and green hold the first and last character
     * index of a range. Each range is turned into row indexes and passed to paintSpan with the Rgb
     * itself, so its blue component picks the fill colour.
     */
    final void paintItems(GraphicsWrapper target, int originX, int originY, Vector selection, boolean force)
    {
        int count = rows.size();
        if(selection == null)
            return;
        for(int j = 0; j < selection.size(); j++)
        {
            Rgb rgb = (Rgb)selection.elementAt(j);
            int startIndex = rgb.getRed();
            int endIndex = rgb.getGreen();
            int firstIndex = -1;
            int i;
            // The first row whose index exceeds startIndex begins the span, and the search gives
            // up once the previous row's index is past endIndex. For example, with row indexes 5,
            // 10 and 15 and a range of 7 to 12, row 1 starts the span.
            int start = i = 0;
            for(; i < count; i++)
            {
                Widget row = (Widget)rows.elementAt(i);
                int rowStart = start;
                start = row.getIndex();
                if(rowStart > endIndex)
                    break;
                if(start > startIndex)
                {
                    firstIndex = i;
                    break;
                }
            }

            // A range that lies before or beyond all rows paints nothing.
            if(firstIndex < 0)
                continue;
            int end = firstIndex;
            // The scan continues from firstIndex, and the span ends at the last row whose selected
            // index is still within endIndex.
            for(; i < count; i++)
            {
                Widget row = (Widget)rows.elementAt(i);
                int rowEnd;
                if((rowEnd = row.getSelectedIndex()) <= endIndex)
                    end = i;
                if(rowEnd > endIndex)
                    break;
            }

            paintSpan(target, originX, originY, firstIndex, end, rgb, force);
        }

    }

    /**
     * Returns the latest entry that has offset -1 and the given index, searching from the end of
     * the vector. The result is null when the vector is empty or no entry matches. The last
     * element is checked on its own first, then the loop covers the rest down to index 0.
     */
    public static LinkEntry findLastRun(Vector entries, int targetIndex)
    {
        if(entries.isEmpty())
            return null;
        LinkEntry last;
        if((last = (LinkEntry)entries.lastElement()).getIndex() == targetIndex && last.getOffset() == -1)
            return last;
        LinkEntry found = null;
        int index = entries.size() - 1;
        while(index > 0 && found == null)
        {
            index--;
            LinkEntry current;
            if((current = (LinkEntry)entries.elementAt(index)).getOffset() == -1 && current.getIndex() == targetIndex)
                found = current;
        }

        return found;
    }

    public final boolean isFocused()
    {
        return focused;
    }

    public final void setFocused(boolean value)
    {
        focused = value;
    }

    public final void setFocusIndex(int index)
    {
        focusIndex = index;
    }

    public final int getFocusIndex()
    {
        return focusIndex;
    }

    final boolean isPaged()
    {
        return paged;
    }
}
