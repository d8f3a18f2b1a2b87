/*
 * Collects table content as it streams in, then lays it out as a grid of rows of FlowBox cells.
 * addCell and startRow open cells and rows explicitly. addNode and addContent open an implicit row
 * and cell when none is open, and pendingClose and pendingFlush let the next startRow or addCell
 * close those. Filler boxes pad spanning cells so that each row slot maps to one grid column.
 * layoutColumns runs after all content is added; it pads short rows to maxColumns, which the size,
 * paint and per-cell passes rely on when they walk each row and skip boxes whose isScrollable() is
 * true.
 */
package unnamed;

import java.util.Vector;

public final class TableLayout {
    private ImageDecoder context;
    /**
     * One ItemList per row, in the order the rows were opened. Each holds the row's cells and
     * fillers.
     */
    private Vector rows;
    private int indent;
    private int spacing;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    /**
     * The style each cell's LineBreaker starts from; it is also passed to buildLayout.
     */
    private OpcodeSimulator borderStyle;
    private int gap;
    /**
     * Slot count of the widest row, fillers included. Every later pass walks this many slots per
     * row.
     */
    private int maxColumns;
    private int totalWidth;
    private int totalHeight;
    private ItemList currentRow;
    private FlowBox currentCell;
    /**
     * cellOpen and rowOpen say whether content can go into currentCell and currentRow.
     * pendingFlush and pendingClose mark a cell or row that was opened implicitly.
     */
    private boolean cellOpen = false;
    private boolean rowOpen = false;
    private boolean pendingFlush = false;
    private boolean pendingClose = false;
    /**
     * -1 means unset, for both colors.
     */
    private int tableColor = -1;
    private int borderColor = -1;

    public TableLayout(ImageDecoder imagedecoder) {
        this.rows = new Vector();
        this.context = imagedecoder;
    }

    public final void setIndent(int i) {
        this.indent = i;
    }

    public final void setSpacing(int i) {
        this.spacing = i;
    }

    public final void setMarginLeft(int i) {
        this.marginLeft = i;
    }

    public final void setMarginTop(int i) {
        this.marginTop = i;
    }

    public final void setMarginRight(int i) {
        this.marginRight = i;
    }

    public final void setBorderStyle(OpcodeSimulator j) {
        this.borderStyle = j;
    }

    public final void setGap(int i) {
        this.gap = i;
    }

    public final void setTableColor(int i) {
        this.tableColor = i;
    }

    public final void setBorderColor(int i) {
        this.borderColor = i;
    }

    private void ensureRow() {
        // Opens a row with color -1 when none is open, and flags it so that startRow ends it
        // first.
        if (!rowOpen) {
            pendingClose = true;
            openRow(-1);
        }
    }

    private void ensureCell(int index) {
        ensureRow();
        // Opens a cell of one column and one row, using the row's width limit, when no cell is
        // open.
        if (!cellOpen) {
            pendingFlush = true;
            addCells(1, 1, 0, -1, 0, index);
        }
    }

    private final void addCells(int columns, int rowspan, int padding, int width, int align, int index) {
        FlowBox fillerbox;

        cellOpen = true;
        if (width == -1) {
            width = currentRow.getLimit();
        }
        // The slot the new cell takes, counted before any filler is added.
        int column = currentRow.size();
        FlowBox flowbox;
        // With no earlier row there is nothing to continue. rows.size()-2 is the row before the
        // current one, because the current row is last.
        if (rows.size() <= 1) {
            flowbox = null;
        } else {
            ItemList rowref = (ItemList) this.rows.elementAt(this.rows.size() - 2);
            flowbox = column >= rowref.size() ? null : rowref.itemAt(column);
        }
        // Continue a cell of the previous row that spans further rows.
        if (flowbox != null && flowbox.originY - 1 > 0) {
            // Adds one filler per column of the cell above, with spans counting down, each
            // spanning one row fewer. A cell above of 2 columns and 3 rows gives fillers of span 2
            // and 1 with 2 rows each. The next row continues them with 1 row, and the row after
            // that stops because 1-1 is 0.
            for (int offset = 0; offset < flowbox.originX; offset++) {
                fillerbox = new FlowBox(flowbox.originX - offset, flowbox.originY - 1, this.indent, 0, -1, 0, true, index);
                currentRow.addItem(fillerbox);
            }

        }
        FlowBox cell = new FlowBox(columns, rowspan, this.indent, padding, width, align, false, index);
        currentRow.addItem(cell);
        // maxColumns tracks the widest row so far, fillers included.
        if (currentRow.size() > this.maxColumns) {
            this.maxColumns = currentRow.size();
        }

        if (columns > 1) {
            // Fillers after a multi-column cell keep the grid aligned. With columns 3, it adds
            // fillers of span 2 and then 1. Each filler has the cell's rowspan and the true flag
            // that every filler gets.
            for (int filler = 0; filler < columns - 1; filler++) {
                fillerbox = new FlowBox((columns - 1) - filler, rowspan, this.indent, 0, -1, 0, true, index);
                this.currentRow.addItem(fillerbox);
                if (this.currentRow.size() > this.maxColumns) {
                    this.maxColumns = this.currentRow.size();
                }
            }
        }

        currentCell = cell;
    }

    public final void addCell(int columns, int rowspan, int padding, int width, int align, int index) {
        // A cell that was opened implicitly is closed first, which clears pendingFlush. After an
        // explicit cell, the new one is simply appended to the row.
        if (pendingFlush) {
            reset();
        }
        ensureRow();
        addCells(columns, rowspan, padding, width, align, index);
    }

    public final void reset() {
        currentCell = null;
        cellOpen = false;
        pendingFlush = false;
    }

    private void openRow(int index) {
        rowOpen = true;
        // Every row, implicit or not, is appended to rows and becomes currentRow.
        ItemList rowref = new ItemList(index);
        rows.addElement(rowref);
        currentRow = rowref;
    }

    /**
     * An argument of -1 takes tableColor, which may itself be -1. Only an implicit row is ended
     * first.
     */
    public final void startRow(int i) {
        if (pendingClose) {
            endRow();
        }
        if (i == -1) {
            i = tableColor;
        }
        // An explicit row still open stays in rows but is replaced as currentRow.
        openRow(i);
    }

    public final void endRow() {
        // cellOpen is left as it is, so an open cell keeps taking addNode and addContent input
        // until reset runs.
        currentRow = null;
        rowOpen = false;
        pendingClose = false;
    }

    public final void addNode(LinkEntry linkentry, int index) {
        ensureCell(index);
        currentCell.addSource(linkentry, index);
    }

    public final void setPendingIndex(int i) {
        // Without a current cell, the index is dropped.
        if (currentCell == null) {
            return;
        } else {
            currentCell.addMark(i);
        }
    }

    public final void addContent(Widget widget, OpcodeSimulator style) {
        // A focusable widget that arrives with no current cell is cast to SizedElement. With type
        // 0 it is dropped without opening a cell.
        if (currentCell == null && widget.canFocus()) {
            SizedElement sizedelement = (SizedElement)widget;
            if (sizedelement.type == 0) {
                return;
            }
        }
        ensureCell(widget.getSelectedIndex());
        currentCell.addEntry(widget, style);
    }

    public final void layoutColumns(int iTotalWidth, int driver) {
        // Fill short rows with empty cells and clip row spans at the table end.
        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)rows.elementAt(iRow);
            
            
            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox;
                if (iCol < rowref.size()) {
                    flowbox = rowref.itemAt(iCol);
                    // A span that reaches past the last row is cut short. In 3 rows, a cell in row
                    // 1 spanning 5 rows (1+5=6 > 3) is set to span 2.
                    int iHeightOffset = iRow + flowbox.originY;
                    if (iHeightOffset > rows.size()) {
                        flowbox.originY = rows.size() - iRow;
                    }
                } else {
                    // Padding boxes carry the filler flag and index -1.
                    FlowBox flowbox2 = new FlowBox(1, 1, spacing, 0, -1, 0, true, -1);
                    rowref.addItem(flowbox2);
                }
            }
        }

        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)this.rows.elementAt(iRow);
            
            for(int iCol = 0; iCol < this.maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);
                if (!flowbox.isScrollable()) {
                    flowbox.measure();
                }
            }
        }

        int[] aiMinCWidths = new int[maxColumns];
        int[] aiMaxCWidths = new int[maxColumns];
        int[] aiPrefCWidths = new int[maxColumns];
        
        
        // Minimum, maximum and preferred widths of single-column cells.
        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)rows.elementAt(iRow);

            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);
                // Only single-column cells set the column bounds. contentWidth feeds the minimum,
                // contentHeight the maximum and getSpacing the preferred width, each keeping the
                // largest value seen in the column.
                if (!flowbox.isScrollable() && flowbox.originX == 1) {

                    if (flowbox.contentWidth > aiMinCWidths[iCol]) {
                        aiMinCWidths[iCol] = flowbox.contentWidth;
                    }

                    if (flowbox.contentHeight > aiMaxCWidths[iCol]) {
                        aiMaxCWidths[iCol] = flowbox.contentHeight;
                    }

                    if (FlowBox.getSpacing(flowbox) > aiPrefCWidths[iCol]) {
                        aiPrefCWidths[iCol] = FlowBox.getSpacing(flowbox);
                    }

                }
            }

        }

        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)rows.elementAt(iRow);

            // adjust the horizontal spread of the cell over how many it actually takes.                
            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);
                if (!flowbox.isScrollable() && flowbox.originX > 1) {
                    int iLocMinWidth = 0;
                    int iLocMaxWidth = 0;

                    for(int iSpan = 0; iSpan < flowbox.originX; iSpan++) {
                        iLocMinWidth += aiMinCWidths[iCol + iSpan];
                        iLocMaxWidth += aiMaxCWidths[iCol + iSpan];
                    }

                    // When the spanned minimums together exceed contentWidth, the cell is raised
                    // to their sum. Otherwise each nonzero spanned minimum is scaled by
                    // contentWidth over the sum: columns of 20 and 30 under a cell of 100 become
                    // 40 and 60. A zero sum means every spanned minimum is 0, so no division
                    // happens.
                    if (iLocMinWidth > flowbox.contentWidth) {
                        flowbox.contentWidth = iLocMinWidth;
                    } else {
                        for(int iSpan = 0; iSpan < flowbox.originX; iSpan++)
                            if (aiMinCWidths[iCol + iSpan] != 0) {
                                aiMinCWidths[iCol + iSpan] = (aiMinCWidths[iCol + iSpan] * flowbox.contentWidth) / iLocMinWidth;
                            }
                    }

                    // The maximums get the same treatment against contentHeight.
                    if (iLocMaxWidth > flowbox.contentHeight) {
                        flowbox.contentHeight = iLocMaxWidth;
                    } else {
                        for(int iSpan = 0; iSpan < flowbox.originX; iSpan++) {
                            if (aiMaxCWidths[iCol + iSpan] != 0) {
                                aiMaxCWidths[iCol + iSpan] = (aiMaxCWidths[iCol + iSpan] * flowbox.contentHeight) / iLocMaxWidth;
                            }
                        }
                    }
                }
            }
        }


        // Totals count spacing before and after each column: minimums 10, 20 and 30 with spacing 2
        // give 2+12+22+32 = 68.
        int iTotMin = spacing;
        int iTotMax = spacing;

        for(int i = 0; i < this.maxColumns; i++) {
            iTotMin += aiMinCWidths[i] + spacing;
            iTotMax += aiMaxCWidths[i] + spacing;
        }


        for(int iCol = 0; iCol < maxColumns; iCol++) {
            // A preferred width below the column minimum is set to 0, so that column falls back to
            // its minimum.
            if (aiPrefCWidths[iCol] < aiMinCWidths[iCol])
                aiPrefCWidths[iCol] = 0;
            
        }


        int iTotPref = spacing;

        for(int iCol = 0; iCol < this.maxColumns; iCol++) {
            if (aiPrefCWidths[iCol] > 0)
                iTotPref += aiPrefCWidths[iCol] + spacing;
            else
                iTotPref += aiMinCWidths[iCol] + spacing;
        }


        // When the preferred widths fit, each column's minimum is raised to its preferred width
        // and its maximum to at least that. iTotMin and iTotMax were summed earlier and keep the
        // unraised values. When they don't fit, all preferred widths are cleared.
        if (iTotPref <= iTotalWidth) {
            for (int iCol = 0; iCol < maxColumns; iCol++) {
                if (aiPrefCWidths[iCol] > aiMinCWidths[iCol]) {
                    aiMinCWidths[iCol] = aiPrefCWidths[iCol];

                    if (aiMaxCWidths[iCol] < aiMinCWidths[iCol]) {
                        aiMaxCWidths[iCol] = aiMinCWidths[iCol];
                    }
                }
            }
        } else {
            for (int iCol= 0; iCol < this.maxColumns; iCol++) {
                aiPrefCWidths[iCol] = 0;
            }

        }

        int[] aiColumnWidth = new int[maxColumns];
                             
        // Pick the column widths for the available width.
        if (iTotMin >= iTotalWidth)
            for(int iCol = 0; iCol < this.maxColumns; iCol++)
                aiColumnWidth[iCol] = aiMinCWidths[iCol];
        else if (iTotMax <= iTotalWidth) { 
            // Everything fits at maximum width, so each column takes its maximum.
            for(int iCol = 0; iCol < this.maxColumns; iCol++) {
                aiColumnWidth[iCol] = aiMaxCWidths[iCol];
            }

            // With a gap set, the columns without a preferred width are rescaled to share the gap
            // minus the widths of the preferred columns. A column only enters the division when it
            // is nonzero, so iTotReqWidth is nonzero there too. A table without columns has none
            // to rescale.
            if (this.gap > 0 && this.maxColumns > 0) {
                int iResMargin = this.gap;
                int iTotReqWidth = 0;

                for(int iCol = 0; iCol < this.maxColumns; iCol++)
                    if (aiPrefCWidths[iCol] == 0)
                        iTotReqWidth += aiColumnWidth[iCol];
                    else
                        iResMargin -= aiColumnWidth[iCol];

                // This is spacing over maxColumns rounded up: spacing 4 over 3 columns gives 2.
                int iCellSpacing = this.spacing / this.maxColumns;

                if (this.spacing % this.maxColumns != 0) {
                    iCellSpacing++;
                }

                for(int iCol = 0; iCol < this.maxColumns; iCol++) {
                    if (aiPrefCWidths[iCol] == 0 && aiColumnWidth[iCol] != 0) {
                        // For example, take gap 200, one preferred column of 50, and two others of
                        // 60 and 40. iResMargin is 150 and iTotReqWidth is 100, so the two become
                        // 90 and 60 before the spacing share is taken off.
                        aiColumnWidth[iCol] = (aiColumnWidth[iCol] * iResMargin) / iTotReqWidth;

                        if (aiColumnWidth[iCol] > iCellSpacing)
                            aiColumnWidth[iCol] -= iCellSpacing;
                    }
                }

            }

        } else {
            // Here iTotMin < iTotalWidth < iTotMax, so iTotRange is positive. maxColumns is
            // nonzero, because with no columns both totals equal spacing and an earlier branch is
            // taken.
            int iAvailCWidth = iTotalWidth - iTotMin;
            int iTotRange = iTotMax - iTotMin;
            int iCellSpacing = this.spacing / this.maxColumns;

            if (this.spacing % this.maxColumns != 0) {
                iCellSpacing++;
            }

            iCellSpacing += this.spacing;

            for(int iCol = 0; iCol < this.maxColumns; iCol++) {
                int iColDiff = aiMaxCWidths[iCol] - aiMinCWidths[iCol];
                // Each column gets its minimum plus a share of the spare width in proportion to
                // its range, then loses the spacing share when it is wider than that share. Min 10
                // and max 50, with 20 spare over a range of 80, give 10+40*20/80 = 20. With
                // spacing 4 over 3 columns, iCellSpacing is 2+4 = 6, leaving 14.
                aiColumnWidth[iCol] = aiMinCWidths[iCol] + (iColDiff * iAvailCWidth) / iTotRange;

                if (aiColumnWidth[iCol] > iCellSpacing)
                    aiColumnWidth[iCol] -= iCellSpacing;
            }

        }

        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)rows.elementAt(iRow);

            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);
                if (!flowbox.isScrollable()) {
                    if (flowbox.originX > 1) {
                        int iSpanWidth = 0;

                        for(int iSpan = 0; iSpan < flowbox.originX; iSpan++) {
                            iSpanWidth += aiColumnWidth[iCol + iSpan];
                        }
                        // A spanning cell also covers the spacing between its columns: widths 40
                        // and 60 with spacing 2 give 102.
                        flowbox.width = iSpanWidth + spacing * (flowbox.originX - 1);
                    } else {
                        flowbox.width = aiColumnWidth[iCol];
                    }
                }
            }

        }
        
        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)rows.elementAt(iRow);

            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);
                if (!flowbox.isScrollable()) {
                    // Each cell is built with its own LineBreaker, set from borderStyle and the
                    // three margins, after its width is assigned above.
                    LineBreaker linebreaker = new LineBreaker();
                    linebreaker.initStyle(borderStyle);
                    linebreaker.measurer.setViewHeight(marginLeft);
                    linebreaker.measurer.setViewTop(marginTop);
                    linebreaker.measurer.setContentLength(marginRight);
                    flowbox.buildLayout(linebreaker, context, borderStyle);
                }
            }
        }

        int[] aiRowHeights = new int[rows.size()];

        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)rows.elementAt(iRow);

            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);
                // Row heights come from single-row cells only. Cells that span rows are fitted
                // next.
                if (!flowbox.isScrollable() && flowbox.originY == 1 && flowbox.height > aiRowHeights[iRow]) {
                    aiRowHeights[iRow] = flowbox.height;
                }
            }

        }    
                                
        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)this.rows.elementAt(iRow);

            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);

                if (!flowbox.isScrollable() && flowbox.originY > 1) {
                    int iColWidth = 0;
                    int iTotColWidth = 0;

                    for(int iSpan = 0; iSpan < flowbox.originY; iSpan++) {
                        if ((iRow + iSpan) < rows.size()) {
                            iTotColWidth += aiRowHeights[iRow + iSpan];
                        }
                    }

                    // This is the sum of the spanned rows that exist, plus the spacing between
                    // them.
                    iColWidth = iTotColWidth + spacing * (flowbox.originY - 1);

                    // A taller span of rows stretches the cell. Otherwise the rows are scaled up
                    // to the cell, and each row but the first loses one spacing. Rows 20 and 30
                    // with spacing 5 give 55, and a cell of 110 makes them 40 and 60-5 = 55.
                    if (iColWidth > flowbox.height) {
                        flowbox.height = iColWidth;
                    } else {
                        for(int iSpan = 0; iSpan < flowbox.originY; iSpan++) {
                            if ((iRow + iSpan) < rows.size()) {
                                aiRowHeights[iRow + iSpan] = (aiRowHeights[iRow + iSpan]
                                						      * flowbox.height) / iColWidth;
                                if (iSpan != 0) {
                                    aiRowHeights[iRow + iSpan] -= spacing;
                                }
                            }
                        }
                    }
                }
            }

        }
        
        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)rows.elementAt(iRow);

            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);

                if (!flowbox.isScrollable()) {
                    // Single-row cells take the final row height before align. Cells that span
                    // rows keep the height set above.
                    if (flowbox.originY == 1)
                        flowbox.height = aiRowHeights[iRow];

                    flowbox.align();
                }
            }

        }

        // Offsets start one spacing in and advance by each column width or row height plus
        // spacing. Fillers still advance the position, though they get no offset.
        int iRow = spacing;
        int iCol = 0;

        for(int i = 0; i < rows.size(); i++) {
            ItemList rowref = (ItemList)rows.elementAt(i);

            iCol = spacing;
            for(int j = 0; j < maxColumns; j++) {
                FlowBox flowbox = rowref.itemAt(j);

                if (!flowbox.isScrollable()) {
                    flowbox.offsetX = iCol;
                    flowbox.offsetY = iRow;
                }

                iCol += aiColumnWidth[j] + spacing;
               
            }

            iRow += aiRowHeights[i] + spacing;
        }

        // totalWidth is the x reached at the end of the last row, or 0 when there are no rows.
        // totalHeight is spacing plus each row height and its spacing.
        totalWidth = iCol;
        totalHeight = iRow;
        
        for(int i = 0; i < rows.size(); i++) {
            ItemList rowref = (ItemList)rows.elementAt(i);

            for(int j = 0; j < maxColumns; j++) {
                rowref.itemAt(j);
            }
        }
    }

    public final int getWidth() {
        return totalWidth;
    }

    public final int getHeight() {
        return totalHeight;
    }

    /**
     * When tableColor is set, it replaces the last argument. borderColor is passed on unchanged,
     * as -1 when unset.
     */
    public final void paintCells(GraphicsWrapper graphics, int offsetX, int offsetY, int clipLeft, int clipTop, int clipRight, int clipBottom, int bgColor) {

        if (tableColor != -1)
            bgColor = tableColor;

        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)rows.elementAt(iRow);

            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);

                if (!flowbox.isScrollable()) {
                    // Each cell draws with the table's spacing and the resolved background and
                    // border colors.
                    flowbox.draw(graphics, offsetX, offsetY, clipLeft, clipTop, clipRight, clipBottom, this.spacing, bgColor, borderColor);
                }
            }

        }

    }

    public final void collectBoxes(Vector treebuilder) {
        for(int iRow = 0; iRow < rows.size(); iRow++) {
            ItemList rowref = (ItemList)rows.elementAt(iRow);

            for(int iCol = 0; iCol < maxColumns; iCol++) {
                FlowBox flowbox = rowref.itemAt(iCol);
                if (!flowbox.isScrollable()) {
                    // Each box that is not skipped receives the same vector, in row-major order.
                    flowbox.setChildren(treebuilder);
                }
            }

        }

    }

    /**
     * i and j are running counts. Each box gets the totals reached so far, then they grow by the
     * sizes of its getRows and getColumns. A first box with 2 rows and 3 columns is followed by
     * one placed at (2, 3).
     */
    public final void placeCells(int i, int j) {
        for(int k = 0; k < rows.size(); k++) {
            ItemList itemlist = (ItemList)rows.elementAt(k);

            for(int L = 0; L < maxColumns; L++) {
                FlowBox flowbox = itemlist.itemAt(L);
                if (!flowbox.isScrollable()) {
                    flowbox.setScroll(i, j);
                    j += flowbox.getColumns().size();
                    i += flowbox.getRows().size();
                }
            }

        }

    }

    public final void finishCells()  {
        for(int i = 0; i < rows.size(); i++) {
            ItemList itemlist = (ItemList)rows.elementAt(i);

            for(int j = 0; j < maxColumns; j++) {
                FlowBox flowbox = itemlist.itemAt(j);
                if (!flowbox.isScrollable()) {
                    flowbox.clearScroll();
                }
            }

        }

    }

    /**
     * getBoxes, getTexts and getLinks each concatenate every box's rows, columns or cells, in
     * row-major order.
     */
    public final Vector getBoxes() {
        Vector vector = new Vector();

        for(int i = 0; i < rows.size(); i++) {
            ItemList itemlist = (ItemList)rows.elementAt(i);

            for(int j = 0; j < maxColumns; j++) {
                FlowBox flowbox = itemlist.itemAt(j);
                if (!flowbox.isScrollable()) {
                    VectorUtil.addAll(vector, flowbox.getRows());
                }           
            }

        }

        return vector;
    }

    public final Vector getTexts() {
        Vector vector = new Vector();

        for(int i = 0; i < rows.size(); i++) {
            ItemList itemlist = (ItemList)rows.elementAt(i);

            for(int j = 0; j < maxColumns; j++) {
                FlowBox flowbox = itemlist.itemAt(j);
                if (!flowbox.isScrollable()) {
                    VectorUtil.addAll(vector, flowbox.getColumns());
                }           
            }

        }

        return vector;
    }

    public final Vector getLinks() {
        Vector vector = new Vector();

        for(int i = 0; i < rows.size(); i++) {
            ItemList itemlist = (ItemList)rows.elementAt(i);

            for(int j = 0; j < maxColumns; j++) {
                FlowBox flowbox = itemlist.itemAt(j);
                if (!flowbox.isScrollable()) {
                    VectorUtil.addAll(vector, flowbox.getCells());
                }           
            }

        }

        return vector;
    }

    public final void resizeCells(int i, int j) {
        for(int k = 0; k < rows.size(); k++) {
            ItemList itemlist = (ItemList)rows.elementAt(k);

            for(int L = 0; L < maxColumns; L++) {
                FlowBox flowbox = itemlist.itemAt(L);
                if (!flowbox.isScrollable()) {
                    // Unlike placeCells, this gives every box the same i and j.
                    flowbox.setPosition(i, j);
                }           
            }

        }

    }

    final LinkEntry getStyleSheet() {
        // currentCell is null before the first cell and after reset, so this needs an open cell.
        return currentCell.peekLast();
    }
}
