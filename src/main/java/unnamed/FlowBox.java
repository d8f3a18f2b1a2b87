/*
 * Collects widgets, each with its source simulator, plus a list of style references keyed by
 * widget position, then runs them through a LineBreaker and draws the result as a bordered box.
 * Callers fill it with addEntry, addSource and addMark, call measure for the content size, then
 * buildLayout, which creates the LayoutNode state. setPosition, align, draw, setChildren and the
 * scroll accessors all read that state, so they need buildLayout to have run first. The public
 * width must be set before buildLayout, because it bounds both the item model and the line
 * breaker.
 */
package unnamed;

import java.util.Vector;

final class FlowBox {
    /**
     * Creates a new FlowBox object
     */
    public FlowBox(final int originX, final int originY, final int padding,
            final int spacing, final int borderColor, final int alignment,
            final boolean scrollable, final int index) {
        // These origin fields are separate from state.originX and state.originY, which setPosition
        // writes and draw reads.
        this.originX = originX;
        this.originY = originY;

        elements = new Vector();
        elementSources = new Vector();
        this.padding = padding;
        // The spacing is stored only as gap, which this class reads solely through the static
        // getSpacing.
        gap = spacing;
        this.alignment = alignment;
        this.scrollable = scrollable;
        this.index = index;
        // References are kept in insertion order, and each one records the element count at the
        // moment it was added.
        operations = new Vector();
        this.borderColor = borderColor;
    }

    /**
     * Adds a widget together with the OpcodeSimulator it belongs to
     *
     * @param widget the widget to add
     * @param source the OpcodeSimulator of the widget
     */
    public final void addEntry(final Widget widget, final OpcodeSimulator source) {
        // elementSources and elements are parallel vectors: buildLayout reads both at the same
        // index, so they must always grow together.
        elementSources.addElement(source);
        elements.addElement(widget);
    }

    /**
     * Returns what Reference.targetOf yields for the most recently added reference, or null when
     * none has been added.
     */
    final LinkEntry peekLast() {
        if (operations.size() > 0) {
            return Reference.targetOf((Reference) operations.elementAt(
                    operations.size() - 1));
        }

        return null;
    }

    public final void addSource(final LinkEntry source, final int end) {
        // The position is the index the next widget will get, so after three widgets this
        // reference is replayed just before the fourth widget is added.
        final Reference ref = new Reference(source, elements.size(), end);
        operations.addElement(ref);
    }

    public final void addMark(final int end) {
        // This reference has no source, so flushOperations passes its offset to removeMark instead
        // of calling addMark.
        final Reference ref = new Reference(end, elements.size());
        operations.addElement(ref);
    }

    /**
     * Applies at most one operation per call, and only if the next pending one is keyed to
     * positionIndex. It returns the advanced or unchanged cursor, so callers repeat the call until
     * the cursor stops moving.
     */
    private int flushOperations(final LineBreaker lineBreaker,
            final int positionIndex, int operationsIndex) {
        if (operationsIndex < operations.size()) {
            final Reference ref = (Reference) operations.elementAt(operationsIndex);

            if (ref.getIndex() == positionIndex) {
                if (ref.isNode()) {
                    lineBreaker.addMark(ref.getTarget(), ref.getEnd());
                } else {
                    lineBreaker.removeMark(ref.getOffset());
                }

                operationsIndex++;
            }
        }

        return operationsIndex;
    }

    public final boolean isScrollable() {
        return scrollable;
    }

    // Layout construction and rendering:-------------------------------------------
    private void updateMaxSpace(final int maxSpace) {
        if (maxSpace > contentHeight) {
            contentHeight = maxSpace;
        }
    }

    /**
     * Measures the size of the contained widgets
     */
    public final void measure() {
        // measure maximum width
        contentWidth = 0;
        // contentWidth becomes the width of the widest single widget.
        for (int i = 0; i < elements.size(); i++) {
            final Widget widget = (Widget) elements.elementAt(i);

            if (widget.getWidth() > contentWidth) {
                contentWidth = widget.getWidth();
            }
        }

        // longest run of widths between breaking elements
        contentHeight = 0;

        int id = 0;

        // Sums widths in runs that restart at each breaking widget, and the breaker's own width
        // starts the new run. For example, widths 10, 20, breaker 5, 30 give runs of 30 and 35, so
        // the result is 35.
        for (int i = 0; i < elements.size(); i++) {
            final Widget widget = (Widget) elements.elementAt(i);
            SizedElement sized;

            // A focusable widget is treated as a SizedElement, and a nonzero type makes it end the
            // current run.
            if (widget.canFocus() &&
                    ((sized = (SizedElement) widget).type != 0)) {
                updateMaxSpace(id);
                id = 0;
            }
            id += widget.getWidth();
        }

        // missing last entry
        updateMaxSpace(id);

        // finally add padding
        contentWidth += (2 * padding);
        // Padding applies on both sides, so a padding of 4 adds 8 to each dimension.
        contentHeight += (2 * padding);
    }

    /**
     * Moves the layout to the given origin plus the own offset
     */
    public final void setPosition(final int originX, final int originY) {
        // This writes into state, so it must follow buildLayout.
        state.originX = originX + offsetX;
        state.originY = originY + offsetY;
    }

    /**
     * Creates layout information for the contained widgets
     */
    public final void buildLayout(final LineBreaker lineBreaker,
            final ImageDecoder decoder, final OpcodeSimulator source) {
        // The model has the box width and an unbounded height, and holds one type-6 SizedElement
        // built from the source frame and this box's index.
        final ItemLayout model = new ItemLayout(decoder, width, Integer.MAX_VALUE,
                false);
        model.setItems(new Widget[] {
                new SizedElement(6, source.getFrame(), index)
            }, index, new byte[0], new ExpressionStack());

        // The bounds are inset by padding on the left, top and right, and the bottom is unbounded,
        // so lines never stop for lack of height.
        lineBreaker.measurer.setBounds(padding, padding, width - padding,
                Integer.MAX_VALUE);
        lineBreaker.layoutLines(model, model);
        lineBreaker.justifier.invalidate();

        Widget lastWidget = null;
        OpcodeSimulator lastSource = null;
        int i;
        int ms = 0;
        int ls = 0;

        // synchronize positions
        for (i = 0; i < elements.size(); i++) {
            // apply all operations registered at this position
            do {
                // The loop repeats flushOperations until the cursor stops advancing. ms holds the
                // previous cursor value, so every operation keyed to position i is applied in
                // order before widget i.
                ms = ls;
                ls = flushOperations(lineBreaker, i, ls);
            } while (ls != ms);

            final OpcodeSimulator entry = (OpcodeSimulator) elementSources.elementAt(i);
            final Widget widget = (Widget) elements.elementAt(i);
            lastWidget = widget;
            lastSource = entry;

            // Each widget's source style is set before that widget is added.
            lineBreaker.changeStyle(entry);
            lineBreaker.addItem(widget);
        }

        // Applies every operation keyed past the last widget.
        do {
            // With i equal to the element count, this applies the operations that were added after
            // the last widget.
            ms = ls;
            ls = flushOperations(lineBreaker, i, ls);
        } while (ls != ms);

        // terminate with a line break based on the last element
        if (lastWidget != null) {
            // Ends the flow with a type-1 element built from the last source's frame and the last
            // widget's selected index. It is skipped when the box is empty.
            lineBreaker.addItem(new SizedElement(1,
                    lastSource.getFrame(), lastWidget.getSelectedIndex()));
        }

        // lowest bottom edge of all widgets
        int currentHeight = padding;

        // currentHeight starts at padding, so an empty box ends with a height of twice the
        // padding. For example, with padding 4 and a lowest bottom edge of 50, trailingSpace is
        // 54.
        for (i = 0; i < elements.size(); i++) {
            final Widget widget = (Widget) elements.elementAt(i);

            if ((widget.getYPos() + widget.getHeight()) > currentHeight) {
                currentHeight = widget.getYPos() + widget.getHeight();
            }
        }

        // calculate trailing space
        trailingSpace = currentHeight + padding;

        lineBreaker.paragraph.markDirty();
        // height equals trailingSpace here, so align only shifts rows if height is changed after
        // buildLayout.
        height = trailingSpace;

        // finally copy calculated result
        state = new LayoutNode();
        // Any earlier LayoutNode, including its scroll cursor, is replaced.
        state.setModel(model);
    }

    public final void align() {
        state.model.originY = height;

        // Any alignment value other than 1 or 2 leaves the rows where they are.
        switch (alignment) {
        case 0:
            return;

        case 1:

            // Centres the rows with integer division. For example, height 100 and trailingSpace 60
            // shift every row down by 20.
            int space = (height - trailingSpace) / 2;

            for (int i = 0; i < state.model.rows.size(); i++) {
                final Widget currentWidget = (Widget) state.model.rows.elementAt(i);
                currentWidget.setYPos(currentWidget.getYPos() + space);
            }

            break;

        case 2:
            // Bottom-aligns the rows: with the same numbers, every row moves down by 40.
            space = height - trailingSpace;

            for (int i = 0; i < state.model.rows.size(); i++) {
                final Widget currentWidget = (Widget) state.model.rows.elementAt(i);
                currentWidget.setYPos(currentWidget.getYPos() + space);
            }

            break;
        }
    }

    /**
     * Draws the box on screen at the given offset
     */
    public final void draw(final GraphicsWrapper graphics, final int offsetX,
            final int offsetY, final int clipLeft, final int clipTop,
            final int clipRight, final int clipBottom, final int border,
            final int borderShadow, final int shadowColor) {
        // check clip bounds
        if ((((offsetX + state.originX) + width) <= clipLeft) ||
                (((offsetY + state.originY) + height) <= clipTop) ||
                ((offsetX + state.originX) > clipRight) ||
                ((offsetY + state.originY) > clipBottom)) {
            // box is outside of the clip region
            return;
        }

        // A borderColor of -1 means unset. Otherwise it overrides the content colour passed in by
        // the caller.
        int contentColor = borderShadow;
        int colorizedBorder = shadowColor;
        if (borderColor != -1) {
            contentColor = borderColor;

            // derive the frame color as a darker variant of the own color
            if (colorizedBorder == -1) {
                // Halves each 8-bit channel, so 0x804020 becomes 0x402010.
                colorizedBorder = ((((contentColor >> 16) & 255) / 2) << 16) +
                        ((((contentColor >> 8) & 255) / 2) << 8) +
                        (((contentColor & 255)) / 2);
            }
        }

        // Falls back to 0 when neither the caller nor the own colour supplied a frame colour.
        if (colorizedBorder == -1) {
            colorizedBorder = 0;
        }

        graphics.setColor(colorizedBorder);

        // draw border
        for (int i = 1; i <= border; i++) {
            // Ring i starts i pixels outside the box and spans width + 2i pixels, so the border
            // grows outward and never covers the content.
            graphics.drawRect((offsetX + state.originX) - i,
                (offsetY + state.originY) - i, (2 * i) + width - 1,
                (2 * i) + height - 1);
        }

        // finally draw contents
        state.paintRegion(graphics, offsetX, offsetY, width, height,
            contentColor, false);
    }

    public final void setChildren(final Vector lastVisited) {
        state.model.applySelection(lastVisited);
    }

    public final void setScroll(final int rowOffset, final int columnOffset) {
        state.cursor.build(rowOffset, columnOffset);
    }

    public final void clearScroll() {
        state.cursor.reset();
    }

    /**
     * getRows, getColumns and getCells return the cursor's getCells, getLines and getSegments
     * respectively.
     */
    public final Vector getRows() {
        return state.cursor.getCells();
    }

    public final Vector getColumns() {
        return state.cursor.getLines();
    }

    public final Vector getCells() {
        return state.cursor.getSegments();
    }

    static int getSpacing(final FlowBox box) {
        return box.gap;
    }

    private Vector elements;
    private Vector elementSources;
    public int width;
    public int height;
    private int trailingSpace;
    public int contentWidth;
    public int contentHeight;
    /**
     * null until buildLayout runs.
     */
    private LayoutNode state;
    private Vector operations;
    public int offsetX;
    public int offsetY;
    public int originX;
    public int originY;
    private int padding;
    private int index;
    private int gap;
    private int alignment;
    private boolean scrollable;
    private int borderColor;
}
