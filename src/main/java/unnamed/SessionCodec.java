/*
 * Feeds the renderer's stream of text and tag events into the layout pool and into tables, and
 * saves and restores a reading position. runScript scans from offset 0 to find where content
 * starts. seekTo, replay and flushAndRender first place the renderer, using sendSegment for a
 * direct jump or drain for a rebuild of state up to a target. They then lay out items through
 * tryLayout, runLoop and updateView. tryLayout must run before updateView, because it records
 * savedPosition and updateView compares the measurer against it. writeTo and readFrom move the top
 * history entry in and out of a tagged binary block, and save and load wrap that block with a
 * position and a page number.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds no document data of its own. The package-level static methods near the end give the
 * controller access to the private steps, and they take the codec as an explicit first argument.
 */
final class SessionCodec {
    /**
     * Measurer position just before layoutLines runs. updateView reads it to tell whether layout
     * moved past the starting point, and to work out the starting page index.
     */
    private int savedPosition;

    /**
     * Every renderer, pool, table and history access goes through DocumentController's static
     * accessors with this engine, so all the codec's methods share the engine's state.
     */
    private final DocumentController engine;
    SessionCodec(DocumentController engine) {
        this.engine = engine;
    }
    /**
     * Places the renderer at text offset pos with the given opcode state. The suspended flag is
     * passed straight to readAt; sendSegment passes true for a partial seek.
     */
    private final void emit(int pos, boolean suspended, OpcodeSimulator state) {
        DocumentController.getRenderer(engine).readAt(pos, suspended, state);
    }

    /**
     * Scans from offset 0 for the op 2 tag that starts the content and records its offset in
     * engine.contentStart. With false, it also stores a single kind 6 start element, the tail bytes and
     * the expression stack at that offset in pageLayout. With true, it instead queues link
     * requests from op 64 tags inside op 67. Throws badFormat if the stream ends, or if 100 text
     * tokens or other tags outside op 65 pass before op 2 is found.
     */
    private void runScript(boolean sizeOnly) throws BookException {
        // The scan always starts at offset 0, so the page is reset to 1 before anything else is
        // read.
        DocumentController.setPageNumber(engine, 1);
        emit(0, false, DocumentController.getContext(engine));
        // History is cleared so that the execute that follows in finishPass pushes the first
        // entry.
        DocumentController.getHistoryStack(engine).clear();
        DocumentController.getRenderer(engine).nextEvent();
        // sizeMode is the negation of the argument. finishPass passes false and gets the
        // layout-storing branch; runProcess passes true and gets link queueing.
        boolean sizeMode = !sizeOnly;
        SessionCodec codec = this;
        boolean done = false;
        // Counts text tokens and unrecognised tags seen outside op 65. When it reaches 0 before op
        // 2, the scan gives up and badFormat is thrown.
        int budget = 100;
        boolean inElement = false;
        boolean inLink = false;
        int token;
        // A lastEvent of 0 means nothing is pending after the first nextEvent, so one more event
        // is pulled before the loop tests the token.
        if ((token = DocumentController.getRenderer(codec.engine).lastEvent()) == 0) {
            token = DocumentController.getRenderer(codec.engine).nextEvent();
        }

        // Stays null in link mode. In sizeMode it is read once, on the pass where the loop is
        // about to finish.
        byte[] tail = null;
        int stop = 0;
        ExpressionStack exprStack = new ExpressionStack();

        // The loop ends on the op 2 tag, at end of stream (token 0) or when the budget runs out.
        // Only the first of these counts as success.
        while (!done && token != 0 && budget > 0) {
            switch (token) {
                // Tokens 1 and 5 are both text and are treated alike here. Inside op 65 they cost
                // nothing.
                case 1 :
                case 5 : {
                    if (!inElement) {
                        budget--;
                    }
                    break;
                }
                case 2 : {
                    // One-element arrays serve as out parameters: nextToken fills in whether the
                    // tag closes and whether it is self-closing.
                    boolean[] closing = {false};
                    boolean[] selfClosing = {false};
                    short op = DocumentController.getRenderer(codec.engine).nextToken(closing, selfClosing);
                    switch (op) {
                        case 2 : {
                            done = true;
                            // The content-start tag is pushed with the current tag stack and
                            // length, so the stored expression stack reflects nesting at the
                            // content start.
                            exprStack.push(op, DocumentController.getRenderer(codec.engine).getStack(), DocumentController.getRenderer(codec.engine).getLength());
                            stop = DocumentController.getRenderer(codec.engine).getLength();
                            // engine.contentStart marks where content begins. seekTo and flushAndRender
                            // never position before it.
                            codec.engine.contentStart = stop;
                            break;
                        }
                        case 64 : {
                            // Only opening op 64 tags in link mode are used, and only while an op
                            // 67 section is open.
                            if (!sizeMode && !closing[0]) {
                                if (inLink) {
                                    // Attribute 5 gives the href and attribute 66 the label. If
                                    // either is missing, no request is queued.
                                    String href = DocumentController.getRenderer(codec.engine).getStack().textOfId((short)5);
                                    String label = DocumentController.getRenderer(codec.engine).getStack().textOfId((short)66);
                                    if (href != null && label != null) {
                                        // When attribute 59 is present, the link is queued with no
                                        // template. Otherwise the action text in attribute 117
                                        // decides whether a templated link is queued.
                                        if (DocumentController.getRenderer(codec.engine).getStack().lastValueOf((short)59) != -1) {
                                            Link link = new Link(href, label, (byte)2, null);
                                            DocumentController.getPendingRequests(codec.engine).addElement(link);
                                        }
                                        else {
                                            String actionText;
                                            if ((actionText = DocumentController.getRenderer(codec.engine).getStack().textOfId((short)117)) != null) {
                                                ActionParser parser;
                                                NavAction action;
                                                if ((action = (parser = new ActionParser(actionText)).getAction()) != null) {
                                                    String key = "";
                                                    String term = "";
                                                    String subLabel = "";
                                                    String value = "";
                                                    String scope = "";
                                                    // When the action matches none of the three search
                                                    // types, the strings stay empty and kind stays 0.
                                                    // The link is still queued with that template.
                                                    int kind = 0;
                                                    if (action.isIndexSearch()) {
                                                        key = ((SearchIndexItem)action).getKey();
                                                        value = ((SearchIndexItem)action).getValue();
                                                        kind = 0;
                                                    }
                                                    else if (action.isFilteredIndexSearch()) {
                                                        key = ((FilteredSearch)action).getKey();
                                                        term = ((FilteredSearch)action).getTerm();
                                                        value = ((FilteredSearch)action).getValue();
                                                        scope = ((FilteredSearch)action).getScope();
                                                        kind = 2;
                                                    }
                                                    else if (action.isCondIndexSearch()) {
                                                        key = ((ConditionalIndexSearch)action).getKey();
                                                        term = ((ConditionalIndexSearch)action).getTerm();
                                                        subLabel = ((ConditionalIndexSearch)action).getLabel();
                                                        value = ((ConditionalIndexSearch)action).getValue();
                                                        scope = ((ConditionalIndexSearch)action).getScope();
                                                        kind = 1;
                                                    }

                                                    // The template joins the current entry's name and
                                                    // title, the document header's dictionary index and
                                                    // input and output languages, and the fields taken
                                                    // from the action.
                                                    Template template = new Template(DocumentController.getCurrentEntry(codec.engine).getName(), DocumentController.getCurrentEntry(codec.engine).getTitle(), codec.engine.document.header.dictionaryIndex, codec.engine.document.header.inputLanguage, codec.engine.document.header.outputLanguage, key, term, subLabel, value, scope, kind);

                                                    Link link = new Link(href, label, (byte)2, template);
                                                    DocumentController.getPendingRequests(codec.engine).addElement(link);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 65 : {
                            // Opening op 65 sets inElement and closing it clears it. Nesting is
                            // not counted, so an inner close ends the exemption early.
                            inElement = !closing[0];
                            break;
                        }
                        case 67 : {
                            // Opening op 67 sets inLink and closing it clears it, which limits
                            // link collection to that span.
                            inLink = !closing[0];
                            break;
                        }
                        // Any other tag outside op 65 uses one unit of budget, the same as text
                        // does.
                        default : {
                            if (!inElement) {
                                budget--;
                            }
                            break;
                        }
                    }

                    break;
                }
                default : {
                    break;
                }
            }

            // The token tested here is the current event and is non-zero inside the loop. In
            // practice the tail is captured when op 2 was just found or when the budget ran out.
            if (sizeMode) {
                if (done || token == 0 || budget <= 0) {
                    try {
                        tail = DocumentController.getRenderer(codec.engine).readBytes();
                    }
                    catch (IOException e1) {
                        tail = null;
                    }
                }
            }

            token = DocumentController.getRenderer(codec.engine).nextEvent();
        }

        // Reaching the end of the stream or running out of budget without op 2 is a format error,
        // in both modes.
        if (!done) {
            throw new BookException(BookException.badFormat);
        }
        if (sizeMode) {
            // The page layout is reset to one kind 6 start element at the content offset, with
            // limit stop and the expression stack holding the op 2 entry.
            codec.engine.pageLayout.setItems(new Widget[] {new SizedElement(6, DocumentController.getRenderer(codec.engine).getStyle().getFrame(), stop)}, stop, tail, exprStack);
        }
    }

    private boolean tryLayout(ItemLayout first, ItemLayout second) {
        // Buffer padding and measurer bounds both come from the view offsets. For a 240 by 320
        // view with offsets 4 and 8, the bounds are 4, 8, 236 and 312.
        engine.buffer.paddingX = DocumentController.getOffsetX(engine);
        engine.buffer.paddingY = DocumentController.getOffsetY(engine);
        DocumentController.getPool(engine).measurer.setBounds(DocumentController.getOffsetX(engine), DocumentController.getOffsetY(engine), DocumentController.getViewWidth(engine) - DocumentController.getOffsetX(engine), DocumentController.getViewHeight(engine) - DocumentController.getOffsetY(engine));

        // Must be recorded before layoutLines, because layoutLines may move the measurer.
        // updateView relies on this value.
        savedPosition = DocumentController.getPool(engine).measurer.getPosition();
        boolean ok = DocumentController.getPool(engine).layoutLines(first, second);

        return ok;
    }

    private void updateView(ItemLayout layout) {
        for (int i = 0; i < DocumentController.getPool(engine).items.size(); i++) {
            DocumentController.getPool(engine).items.elementAt(i);
        }

        int position;
        // When layout advanced, the focus index is the page count from the saved page. With
        // pageSize 100, saved 250 and position 430, pageIndex is 2 and the focus is 4 - (2 - 1) =
        // 3. pageSize must be non-zero.
        if ((position = DocumentController.getPool(engine).measurer.getPosition()) != savedPosition) {
            int pageSize = engine.bookmarks.pageSize();
            int pageIndex = savedPosition / pageSize;
            layout.setFocusIndex(position / pageSize - (pageIndex - 1));
            layout.setFocused(true);
        }
        else {
            // No movement means focus stays on the first slot and is switched off.
            layout.setFocusIndex(1);
            layout.setFocused(false);
        }
    }

    private void execute() {
        int token;
        // Takes the pending event. When none is pending (0), it pulls the next one, so runLoop
        // always starts on a real token where one exists.
        if ((token = DocumentController.getRenderer(engine).lastEvent()) == 0) {
            token = DocumentController.getRenderer(engine).nextEvent();
        }

        ExpressionStack exprStack = engine.pageLayout.getRenderer();
        // The pre-layout state (expression stack, anchor, page number and pixel data) is pushed
        // first so that replay or save can restore this page later.
        DocumentController.getHistoryStack(engine).push(exprStack, engine.pageLayout.getAnchorIndex(), DocumentController.getPageNumber(engine), engine.pageLayout.getPixelData());

        boolean ok = tryLayout(engine.pageLayout, engine.pageLayout);

        engine.buffer.setModel(engine.pageLayout);
        DocumentController.setMatchIndex(engine, -1);
        // Passing limit -1 makes every op 48 tag eligible for parsing. stopAt Integer.MAX_VALUE
        // means layout stops only when the pool refuses items or the stream ends.
        runLoop(token, ok, -1, exprStack, 0x7FFFFFFF);
        updateView(engine.pageLayout);
        // Clears the cached pages before the history applies the new layout.
        engine.pages = null;
        engine.history.applyLayout();
    }

    private boolean submitItem(Widget item) {
        // While a table is open, content goes into its current cell, and the result is always
        // true. Outside a table, a false result from the pool tells runLoop to stop laying out.
        if (DocumentController.getCurrentTable(engine) != null) {
            DocumentController.getCurrentTable(engine).addContent(item, DocumentController.getRenderer(engine).getStyle());
            return true;
        }
        else {
            return DocumentController.getPool(engine).addItem(item);
        }
    }

    /**
     * Marks follow the same routing as items, so a link opened inside a table cell stays in that
     * table.
     */
    private void pushOp(LinkEntry link, int length) {
        if (DocumentController.getCurrentTable(engine) != null) {
            DocumentController.getCurrentTable(engine).addNode(link, length);
        }
        else {
            DocumentController.getPool(engine).addMark(link, length);
        }

        // A type 6 entry is the labelled-tag mark. Setting the redraw flag lets the matching
        // setMode(6) close it later.
        if (link.getIndex() == 6) {
            DocumentController.setRedrawNeeded(engine, true);
        }
    }

    private void setMode(int mode) {
        // A mode 6 close with no open labelled mark is ignored. Other modes always clear the flag
        // and close the mark.
        if (mode == 6 && !DocumentController.isRedrawNeeded(engine)) {
            return;
        }

        DocumentController.setRedrawNeeded(engine, false);
        if (DocumentController.getCurrentTable(engine) != null) {
            DocumentController.getCurrentTable(engine).setPendingIndex(mode);
        }
        else {
            DocumentController.getPool(engine).removeMark(mode);
        }
    }

    private void runLoop(int startToken, boolean running, int limit, ExpressionStack exprStack, int stopAt) {
        // Starts with no open table, so items go to the pool until a table tag opens one through
        // startSegment.
        DocumentController.setCurrentTable(engine, null);
        int token = startToken;
        boolean active = running;
        boolean skipBlanks = false;
        byte[] tail = null;
        // When layout starts out refused, the tail is captured at once, at the starting point.
        if (!active) {
            try {
                tail = DocumentController.getRenderer(engine).readBytes();
            }
            catch (IOException e1) {
                tail = null;
            }
        }

        // The pool gets the current style before the first item so that measurements use it.
        DocumentController.getPool(engine).changeStyle(DocumentController.getRenderer(engine).getStyle());

        // Token 4 keeps the loop going even after layout has stopped. Token 0 always ends it.
        while ((active || token == 4) && token != 0) {
            // A dirty engine abandons the pass at once, without breaking lines or emitting them.
            if (DocumentController.isDirty(engine)) {
                return;
            }


            switch (token) {
                // Token 1 falls through to token 5's code. The two differ only in the blank
                // elements added around the text.
                case 1: {
                }
                case 5: {
                    OpcodeSimulator state = DocumentController.getRenderer(engine).getStyle();
                    char[] buf;
                    // An empty or missing buffer, or one starting with char 8204, adds nothing and
                    // resets active to true.
                    if ((buf = DocumentController.getRenderer(engine).getChars()) == null || buf.length <= 0 || buf[0] == 8204) {
                        active = true;
                    }
                    else{
                        // Token 5 puts a kind 0 blank before its text, unless the previous token
                        // was also 5 and already left one behind.
                        if (token == 5 && !skipBlanks) {
                            submitItem(new SizedElement(0, state.getFrame(), DocumentController.getRenderer(engine).getLength(), 0));
                        }

                        active = submitItem(new TextRun(buf, state.getFrame(), DocumentController.getRenderer(engine).getLength()));
                    }

                    // After token 5, a trailing blank is added while the pool still accepts items,
                    // and skipBlanks stops the next token 5 from doubling it. Token 1 clears
                    // skipBlanks.
                    if (token == 5) {
                        skipBlanks = true;
                        if (active) {
                            active = submitItem(new SizedElement(0, state.getFrame(), DocumentController.getRenderer(engine).getLength(), 0));
                        }

                    } else {
                        skipBlanks = false;
                    }
                    break;
                }
                case 3: {
                    // Token 3 becomes a single kind 0 element at the current length.
                    active = submitItem(new SizedElement(0, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength()));
                    break;
                }
                case 2: {
                    skipBlanks = false;
                    boolean[] closing = {false};
                    boolean[] selfClosing = {false};
                    short op = DocumentController.getRenderer(engine).nextToken(closing, selfClosing);

                    // A refused style change stops layout, but this tag is still processed to the
                    // end.
                    if (!DocumentController.getPool(engine).changeStyle(DocumentController.getRenderer(engine).getStyle())) {
                        active = false;
                    }

                    // Attributes 55 and 54 feed the vertical position and the extent below. -1 is
                    // treated as absent.
                    int index55 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)55);
                    int index54 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)54);
                    short tableCode;
                    // OPCODE_MAP turns the op into a row of OPCODE_RULES, and the closing or
                    // opening column gives the element code. An op past the map or mapped to -1
                    // gets code 0, which adds no element.
                    if (closing[0]) {
                        short row;
                        if (op < OpcodeTable.OPCODE_MAP.length && (row = OpcodeTable.OPCODE_MAP[op]) != -1) {
                            tableCode = (short)OpcodeTable.OPCODE_RULES[row][OpcodeTable.CLOSE_COL];
                        } else {
                            tableCode = 0;
                        }
                    }
                    else {
                        short row;
                        if (op < OpcodeTable.OPCODE_MAP.length && (row = OpcodeTable.OPCODE_MAP[op]) != -1) {
                            tableCode = (short)OpcodeTable.OPCODE_RULES[row][OpcodeTable.OPEN_COL];
                        } else {
                            tableCode = 0;
                        }
                    }

                    // In a non-plain document, op 33 is always treated as code 3 and becomes a
                    // kind 4 element. In plain documents it gets the ListMarker further down.
                    if (op == 33 && !this.engine.document.header.isPlain()) {
                        tableCode = 3;
                    }

                    SizedElement element = null;
                    switch (tableCode) {
                        case 1: {
                            // With attribute 54, code 1 produces a kind 3 element sized by tab
                            // width and extent. A negative value also moves the style index back
                            // by the element's offset and ties the element to the style frame.
                            if (index54 != -1) {
                                element = new SizedElement(3, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength(), DocumentController.getPool(engine).tabWidth);
                                element.setExtent(index54, DocumentController.getPool(engine).measurer.getExtent());
                                if (index54 < 0) {
                                    DocumentController.getRenderer(engine).getStyle().setIndex(-element.offset);
                                    element.setOwner(DocumentController.getRenderer(engine).getStyle().getFrame());
                                }
                            }
                            else {
                                element = new SizedElement(1, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength());
                            }

                            // Unlike code 2, code 1 sets the position even for closing tags, using
                            // attribute 55 as is.
                            element.setPosition(index55, DocumentController.getPool(engine).measurer.getPosition());
                            break;
                        }
                        case 2: {
                            // Only an opening op 31 gets the tab-width kind 3 form. Every other
                            // code 2 tag becomes kind 2.
                            if (op == 31 && !closing[0]) {
                                element = new SizedElement(3, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength(), DocumentController.getPool(engine).tabWidth);
                                element.setExtent(index54, DocumentController.getPool(engine).measurer.getExtent());
                                if (index54 < 0 && index54 != -1) {
                                    DocumentController.getRenderer(engine).getStyle().setIndex(-element.offset);
                                    element.setOwner(DocumentController.getRenderer(engine).getStyle().getFrame());
                                }
                            } else {
                                element = new SizedElement(2, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength());
                            }

                            if (!closing[0]) {
                                // An opening code 2 tag with no attribute 55 falls back to the
                                // pool's line gap as its position.
                                if (index55 == -1) {
                                    index55 = DocumentController.getPool(engine).lineGap;
                                }

                                element.setPosition(index55, DocumentController.getPool(engine).measurer.getPosition());
                            }
                            break;
                        }
                        case 3: {
                            element = new SizedElement(4, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength());
                            break;
                        }
                        case 7: {
                            element = new SizedElement(5, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength());
                            break;
                        }
                    }

                    // A null element is skipped. A refused one stops layout.
                    if (!(element == null || submitItem(element))) {
                        active = false;
                    }

                    String label;
                    // Attribute 5 starts a labelled mark. A self-closing tag does not keep the
                    // label on the style, because it opens and closes the mark in one step.
                    if ((label = DocumentController.getRenderer(engine).getStack().textOfId((short)5)) != null) {
                        if (!selfClosing[0]) {
                            DocumentController.getRenderer(engine).getStyle().setLabel(label);
                        }

                        LinkEntry link;
                        (link = new LinkEntry(6)).setLabel(label);
                        pushOp(link, DocumentController.getRenderer(engine).getLength());
                    }

                    // With Java precedence this reads (closing and no style label) or (label and
                    // self-closing). Either way, the labelled mark opened by pushOp is closed.
                    if (closing[0] && DocumentController.getRenderer(engine).getStyle().getLabel() == null || label != null && selfClosing[0]) {
                        setMode(6);
                    }

                    switch (op) {
                        case 33: {
                            ListMarker marker;
                            // Only plain documents get a type 1 marker, which uses the measurer's
                            // maximum offset for the style together with attributes 54 and 52.
                            if (!this.engine.document.header.isPlain()) {
                                marker = null;
                            } else {
                                int measured = DocumentController.getPool(engine).measurer.getMaxOffset(DocumentController.getRenderer(engine).getStyle());
                                marker = new ListMarker((short)1, DocumentController.getRenderer(engine).getStyle().getFrame(), -1, measured, index54, DocumentController.getRenderer(engine).getStack().lastValueOf((short)52), DocumentController.getRenderer(engine).getLength());
                            }

                            if (marker != null && !submitItem(marker)) {
                                active = false;
                            }
                            break;
                        }
                        case 40: {
                            ListMarker marker;
                            short flowType = DocumentController.getRenderer(engine).getStyle().getFrame().getStyle();
                            // Markers come only from opening op 40 tags whose frame style is 1 or
                            // 2. Weight 1 gives list type 3, weights 100 to 104 give 10, weight 6
                            // gives 4, and any other weight gives 2.
                            if (!closing[0] && (flowType == 1 || flowType == 2)) {
                                short listType;
                                switch (DocumentController.getRenderer(engine).getStyle().getFrame().getWeight()) {
                                    case 1: {
                                        listType = 3;
                                        break;
                                    }
                                    case 100: {
                                    }
                                    case 101: {
                                    }
                                    case 102: {
                                    }
                                    case 103: {
                                    }
                                    case 104: {
                                        listType = 10;
                                        break;
                                    }
                                    case 6: {
                                        listType = 4;
                                        break;
                                    }
                                    default: {
                                        listType = 2;
                                        break;
                                    }
                                }

                                marker = new ListMarker(listType, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getStack().lastValueOf((short)105), DocumentController.getPool(engine).measurer.getExtent(), 0, DocumentController.getRenderer(engine).getStack().lastValueOf((short)52), DocumentController.getRenderer(engine).getLength());
                            } else {
                                marker = null;
                            }

                            if (marker != null && !submitItem(marker)) {
                                active = false;
                            }
                            break;
                        }
                        case 48: {
                            LinkEntry link = new LinkEntry(0);
                            // Link tags at or before limit are skipped. replay passes its start
                            // offset, so links already open there are not pushed twice. With limit
                            // -1 every tag qualifies.
                            if (DocumentController.getRenderer(engine).getLength() > limit) {
                                TagParser parser = (TagParser)DocumentController.getRenderer(engine);
                                boolean parsed = false;
                                // An opening tag pushes a mark only if the link parses from the
                                // tag stack. A closing tag closes mode 0 whether or not it passed
                                // the limit check.
                                if (!closing[0]) {
                                    if (parsed = link.parse(parser.getStack())) {
                                        DocumentController.getRenderer(engine).getStyle().applyFlags();
                                        pushOp(link, DocumentController.getRenderer(engine).getLength());
                                    }
                                } else if (closing[0]) {
                                    setMode(0);
                                }
                            } else if (closing[0]) {
                                setMode(0);
                            }
                            break;
                        }
                        case 50: {
                            TagParser parser = (TagParser)DocumentController.getRenderer(engine);
                            short[] codes = new short[] {58, 131, 130};
                            int index = -1;

                            int idx = 0;
                            ElementView element2 = null;
                            // Tries attributes 58, 131 and 130 in that order and stops at the
                            // first present. idx ends one past the match: when 58 is absent and
                            // 131 is present, idx is 2, so codes[1], which is 131, gives kind 3.
                            for (; index == -1 && idx < codes.length; index = parser.getStack().lastValueOf(codes[idx++])) {
                            }
                            if (index != -1) {
                                int kind;
                                switch (codes[idx - 1]) {
                                    case 58: {
                                        kind = 2;
                                        break;
                                    }
                                    case 130: {
                                        kind = 1;
                                        break;
                                    }
                                    case 131: {
                                        kind = 3;
                                        break;
                                    }
                                    default: {
                                        kind = 2;
                                        break;
                                    }
                                }

                                int size;
                                // A missing or non-positive attribute 51 falls back to a size of
                                // 26.
                                if ((size = parser.getStack().lastValueOf((short)51)) <= 0) {
                                    size = 26;
                                }

                                IntSize point = new IntSize(DocumentController.getPool(engine).measurer.getExtent(), DocumentController.getPool(engine).measurer.getPosition());
                                element2 = new ElementView(DocumentController.getImageDecoder(engine), DocumentController.getRenderer(engine).getStyle().getFrame(), this.engine.document, index, size, kind, point, DocumentController.getRenderer(engine).getLength());

                            }

                            ElementView elementCopy = element2;
                            boolean added = true;
                            if (element2 != null) {
                                ElementView element3 = elementCopy;
                                // Content-less views are dropped, and added stays true, so layout
                                // goes on.
                                if (elementCopy.hasContent()) {
                                    boolean loaded = element3.isLoaded();
                                    boolean addBreak = true;
                                    if (loaded) {
                                        LinkEntry link;
                                        if (DocumentController.getCurrentTable(engine) != null) {
                                            link = DocumentController.getCurrentTable(engine).getStyleSheet();
                                        }
                                        else {
                                            LineBreaker buf;
                                            if ((buf = DocumentController.getPool(engine)).marks.size() > 0) {
                                                link = (LinkEntry)buf.marks.elementAt(buf.marks.size() - 1);
                                            } else {
                                                link = null;
                                            }
                                        }

                                        // If the last open mark is already a type 3 entry for this
                                        // same item, no type 5 wrapper is added. This keeps the
                                        // image from being wrapped twice.
                                        if (link != null && link.getNormalizedType() == 3 && link.getNumber() == element3.getItemId()) {
                                            addBreak = false;
                                        }

                                        if (addBreak) {
                                            pushOp(new LinkEntry(5), DocumentController.getRenderer(engine).getLength());
                                        }
                                    }

                                    added = submitItem(element3);
                                    // The type 5 mark is closed only when this call opened one, so
                                    // each mark pushed here is paired with a close.
                                    if (loaded && addBreak) {
                                        setMode(5);
                                    }
                                }
                            }

                            if (!added) {
                                active = false;
                            }

                            break;
                        }
                    }

                    if (TableTags.isTableTag(op)) {
                        int index63 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)63);
                        int index61 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)61);
                        int index89 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)89);
                        int index90 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)90);
                        int idx;
                        int size54;
                        // a flagged width is a percentage of the content size
                        if ((size54 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)54)) >= 0 && (size54 & OpcodeSimulator.percentBit) != 0) {
                            size54 = (idx = (size54 & ~OpcodeSimulator.percentBit)) * this.engine.bookmarks.contentSize() / 100;
                        }

                        int index53 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)53);
                        int index136 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)136);
                        int index91;
                        // A missing attribute 91 counts as 0 for addCell.
                        if ((index91 = DocumentController.getRenderer(engine).getStack().lastValueOf((short)91)) == -1) {
                            index91 = 0;
                        }

                        // After any table tag, later op 48 tags are no longer limited by the
                        // caller's offset.
                        limit = -1;
                        boolean closing2 = closing[0];
                        short op2 = op;
                        switch (op2) {
                            case 44: {
                                if (!closing2) {
                                    // An opening op 44 starts a new table. Indent defaults to the
                                    // engine's default spacing, and spacing and gap default to 0.
                                    if (index63 == -1) {
                                        index63 = DocumentController.getDefaultSpacing(engine);
                                    }

                                    if (index61 == -1) {
                                        index61 = 0;
                                    }

                                    if (size54 <= 0) {
                                        size54 = 0;
                                    }

                                    startSegment(index63, index61, size54, index53, index136);
                                    break;
                                }

                                TableLayout currentTable;
                                // A closing op 44 with no open table is ignored.
                                if ((currentTable = DocumentController.getCurrentTable(engine)) == null) {
                                    break;
                                }

                                IntSize start = new IntSize(DocumentController.getPool(engine).measurer.getExtent(), DocumentController.getPool(engine).measurer.getPosition());
                                // Columns are laid out against the measurer's current extent and
                                // position before the table's height is read.
                                currentTable.layoutColumns(start.width, start.height);
                                TableLayout table = DocumentController.getCurrentTable(engine);
                                // The current table is cleared before the finished pane is
                                // submitted, so submitItem sends the pane to the pool and not back
                                // into the table being closed.
                                DocumentController.setCurrentTable(engine, null);
                                IntSize sizeData = new IntSize(start.width, table.getHeight());

                                int measured = DocumentController.getPool(engine).measurer.getPosition();
                                int total;
                                // When pending width plus table height reaches the measurer
                                // position, the total is rounded up to whole pages before
                                // scrolling. A total of 250 with pageSize 100 gives 3 pages, so
                                // the scroll is 300.
                                if ((total = DocumentController.getPool(engine).getPendingWidth() + table.getHeight()) >= measured) {
                                    int pageSize = this.engine.bookmarks.pageSize();
                                    int pages = total / pageSize;
                                    if (total % pageSize > 0) {
                                        pages++;

                                    }

                                    boolean bridge = measured > DocumentController.getPool(engine).measurer.getPosition() && pages > 8;
                                    if (!bridge) {
                                        DocumentController.getPool(engine).measurer.scrollBy(pages * pageSize);

                                    }
                                }

                                // The finished table goes in as one pane with the view rectangle,
                                // the style frame, the current length and the background color.
                                submitItem(new ContentPane(table, sizeData, DocumentController.getOffsetX(engine), DocumentController.getOffsetY(engine), DocumentController.getViewWidth(engine) - DocumentController.getOffsetX(engine), DocumentController.getViewHeight(engine) - DocumentController.getOffsetY(engine), DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength(), DocumentController.getBackgroundColor(engine)));
                                break;
                            }
                            case 45: {
                                if (!closing2) {
                                    // A row opened outside any table first opens an implicit one
                                    // with default spacing, spacing 1, gap 0 and no color values.
                                    if (DocumentController.getCurrentTable(engine) == null) {
                                        startSegment(DocumentController.getDefaultSpacing(engine), 1, 0, -1, -1);
                                    }

                                    DocumentController.getCurrentTable(engine).startRow(index53);

                                } else if (DocumentController.getCurrentTable(engine) != null) {
                                    DocumentController.getCurrentTable(engine).endRow();

                                }
                                break;
                            }
                            case 46:
                            // Ops 46 and 47 open cells the same way. A missing or non-positive
                            // attribute 89 or 90 becomes 1, and a non-positive width becomes 0.
                            case 47: {
                                if (!closing2) {
                                    if (DocumentController.getCurrentTable(engine) == null) {
                                        startSegment(DocumentController.getDefaultSpacing(engine), 1, 0, -1, -1);
                                    }

                                    if (index89 <= 0) {
                                        index89 = 1;
                                    }

                                    if (index90 <= 0) {
                                        index90 = 1;
                                    }

                                    if (size54 <= 0) {
                                        size54 = 0;
                                    }

                                    DocumentController.getCurrentTable(engine).addCell(index89, index90, size54, index53, index91, DocumentController.getRenderer(engine).getLength());

                                } else if (DocumentController.getCurrentTable(engine) != null) {
                                    // Closing a cell resets the table's per-cell state. Outside a
                                    // table it does nothing.
                                    DocumentController.getCurrentTable(engine).reset();

                                }
                                break;
                            }
                        }
                    }

                    // The expression stack mirrors tag nesting: openings push the tag stack and
                    // length, closings pop. Self-closing tags leave it unchanged, so it stays
                    // balanced.
                    if (closing[0]) {
                        if (!selfClosing[0]) {
                            exprStack.pop(op, DocumentController.getRenderer(engine).getLength());

                        }
                    } else if (!selfClosing[0]) {
                        exprStack.push(op, DocumentController.getRenderer(engine).getStack(), DocumentController.getRenderer(engine).getLength());
                    }
            }
            }

            // Reaching stopAt (flushAndRender passes its target) ends layout and flushes the
            // pending break and the current line without the final flag.
            if (DocumentController.getRenderer(engine).getLength() >= stopAt) {
                active = false;
                DocumentController.getPool(engine).breakPending();
                DocumentController.getPool(engine).finishLine(false);
            }

            // The tail is re-read on each inactive pass, so it holds the renderer bytes from where
            // layout last stopped.
            if (!active) {
                try {
                    tail = DocumentController.getRenderer(engine).readBytes();
                }
                catch (IOException e) {
                    tail = null;
                }
            }

            token = DocumentController.getRenderer(engine).nextEvent();
        }

        // At end of stream a kind 1 element closes the content, and the tail is taken at the end.
        if (token == 0) {
            submitItem(new SizedElement(1, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength()));
            try {
                tail = DocumentController.getRenderer(engine).readBytes();
            }
            catch (IOException e1) {
                tail = null;
            }
        }

        // The && binds first, so this reads (emitLines succeeded and at end of stream) or a tag is
        // pending. emitLines always runs first.
        if ((active = DocumentController.getPool(engine).emitLines(DocumentController.getRenderer(engine).getLength(), tail, exprStack)) && token == 0 || token == 2) {
            if (token == 2) {
                boolean[] closing = {false};
                boolean[] selfClosing = {false};
                short op;
                // A pending op 2 tag counts as a content restart, so the paragraph is marked
                // dirty. Any other pending tag leaves it alone and returns.
                if ((op = DocumentController.getRenderer(engine).nextToken(closing, selfClosing)) == 2) {
                    LineBreaker buffer;
                    (buffer = DocumentController.getPool(engine)).paragraph.markDirty();
                }
                return;
            }
            LineBreaker buffer;
            (buffer = DocumentController.getPool(engine)).paragraph.markDirty();
        }
    }

    /**
     * Replaces any table already open. Margins come from the pool line gap and tab width.
     */
    private void startSegment(int indent, int spacing, int gap, int forcedAlign, int forcedValign) {
        // The new table replaces the current one and is set up through the accessor. The previous
        // table, if any, is no longer referenced here.
        DocumentController.setCurrentTable(engine, new TableLayout(DocumentController.getImageDecoder(engine)));
        DocumentController.getCurrentTable(engine).setSpacing(spacing);
        DocumentController.getCurrentTable(engine).setIndent(indent);
        DocumentController.getCurrentTable(engine).setMarginLeft(DocumentController.getPool(engine).lineGap);
        DocumentController.getCurrentTable(engine).setMarginTop(DocumentController.getPool(engine).tabWidth);
        // The right margin comes from the config's image scale, not from the pool.
        DocumentController.getCurrentTable(engine).setMarginRight(DocumentController.getConfig(engine).getImageScale());
        DocumentController.getCurrentTable(engine).setBorderStyle(DocumentController.getContext(engine));
        DocumentController.getCurrentTable(engine).setGap(gap);
        // The caller's last two values go straight to the table and border color setters. Implicit
        // tables pass -1 for both.
        DocumentController.getCurrentTable(engine).setTableColor(forcedAlign);
        DocumentController.getCurrentTable(engine).setBorderColor(forcedValign);
    }

    /**
     * Clamps the position to at least engine.contentStart. A position at or past the end moves 420
     * before the document length and becomes partial. A partial seek rebuilds state from up to
     * 1000 before the target: with contentStart 200, position 5000 drains from 4000, while position 900
     * drains from 200.
     */
    final void seekTo(int position, boolean partial, boolean forceLoad) {
        if (position < engine.contentStart) {
            position = engine.contentStart;
        }

        // For example, a text length of 10000 and a target of 10000 give 9580, and the seek is
        // forced to be partial.
        if (position >= engine.document.header.textLength) {
            position = engine.document.header.textLength - 420;
            partial = true;
        }

        // The record size must match the current view and line height before the record index is
        // looked up.
        engine.document.setRecordSize(DocumentController.getViewWidth(engine), DocumentController.getViewHeight(engine), DocumentController.getContext(engine).getType().lineHeight());
        // getRecordIndex takes the offset relative to contentStart.
        DocumentController.setPageNumber(engine, engine.document.getRecordIndex(position - engine.contentStart));

        if (partial) {
            drain(position - 1000 > engine.contentStart ? position - 1000 : engine.contentStart, position);
        }
        else {
            // A full seek jumps straight to position with limit position and an empty nesting
            // stack.
            sendSegment(position, partial);
        }

        // Back history is saved only when forceLoad is set and a current page exists to go back
        // to.
        if (forceLoad && DocumentController.getHistoryStack(engine).peek() != null) {
            DocumentController.getBackHistory(engine).save();
        }

        // The history is cleared so that execute pushes this position as the only entry.
        DocumentController.getHistoryStack(engine).clear();
        DocumentController.getRenderer(engine).nextEvent();
        execute();
    }

    private void drain(int pos, int limit) {
        byte[] tail = null;
        // drain starts with a suspended jump to pos and then reads tags forward to limit, so link
        // marks and nesting match what they would be at limit.
        sendSegment(pos, true);

        ExpressionStack exprStack = engine.pageLayout.getRenderer();
        int token;
        // Already at or past limit means no reading: the tail is taken at once and the pending
        // event is reused.
        boolean active = (DocumentController.getRenderer(engine).getLength() >= limit ? 0 : 1) != 0;
        if (!active) {
            try {
                tail = DocumentController.getRenderer(engine).readBytes();
            }
            catch (IOException e) {
                tail = null;
            }
        }

        int i = DocumentController.getRenderer(engine).getLength();
        token = i >= limit ? DocumentController.getRenderer(engine).lastEvent() : DocumentController.getRenderer(engine).nextEvent();

        while (active && token != 0) {
            // Only tags are handled. Text is skipped without adding items, and only op 48 links
            // and nesting are kept.
            switch (token) {
                case 2 : {
                    boolean[] closing = {false};
                    boolean[] selfClosing = {false};
                    short op;
                    if ((op = DocumentController.getRenderer(engine).nextToken(closing, selfClosing)) == 48) {
                        LinkEntry link = new LinkEntry(0);

                        TagParser parser = (TagParser)DocumentController.getRenderer(engine);
                        boolean parsed = false;
                        if (!closing[0]) {
                            if (parsed = link.parse(parser.getStack())) {
                                DocumentController.getRenderer(engine).getStyle().applyFlags();
                                pushOp(link, DocumentController.getRenderer(engine).getLength());
                            }
                        }
                        else if (closing[0]) {
                            setMode(0);
                        }
                    }

                    if (closing[0]) {
                        if (!selfClosing[0]) {
                            exprStack.pop(op, DocumentController.getRenderer(engine).getLength());
                        }
                    }
                    else if (!selfClosing[0]) {
                        exprStack.push(op, DocumentController.getRenderer(engine).getStack(), DocumentController.getRenderer(engine).getLength());
                    }
                }
            }


            if (DocumentController.getRenderer(engine).getLength() >= limit) {
                active = false;
            }

            if (!active) {
                try {
                    tail = DocumentController.getRenderer(engine).readBytes();
                }
                catch (IOException e1) {
                    tail = null;
                }
            }

            // past the limit only a pending token 4 is still read
            if (!active && token != 4) {
                continue;
            }

            // Each fetched event resets active, so a token 4 lets the loop go on past limit until
            // another event is reached.
            token = DocumentController.getRenderer(engine).nextEvent();
            active = true;
        }

        // End of stream takes the tail at the end, replacing any taken at the limit.
        if (token == 0) {
            try {
                tail = DocumentController.getRenderer(engine).readBytes();
            }
            catch (IOException e2) {
                tail = null;
            }
        }

        Widget[] items;
        (items = new Widget[engine.pageLayout.rows.size() + 1])[0] = new SizedElement(6, DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength());
        for (int i2 = 0; i2 < engine.pageLayout.rows.size(); i2++) {
            items[i2 + 1] = (Widget)engine.pageLayout.rows.elementAt(i2);
        }

        engine.pageLayout.setItems(items, DocumentController.getRenderer(engine).getLength(), tail, exprStack);
    }

    private void sendSegment(int pos, boolean suspended) {
        emit(pos, suspended, DocumentController.getContext(engine));

        byte[] tail;
        try {
            tail = DocumentController.getRenderer(engine).readBytes();
        }
        catch (IOException e) {
            tail = null;
        }

        int limit;
        if (suspended) {
            // A suspended jump uses wherever the renderer stopped as the limit. A full jump uses
            // pos itself.
            limit = DocumentController.getRenderer(engine).getLength();
        }
        else {
            limit = pos;
        }

        ExpressionStack exprStack;
        (exprStack = new ExpressionStack()).push((short)2, new TagStack(), 0);

        engine.pageLayout.setItems(new Widget[] {new SizedElement(6, DocumentController.getRenderer(engine).getStyle().getFrame(), pos)}, limit, tail, exprStack);
    }

    private void replay(int pageNumber, ExpressionStack saved, int position, boolean record) {
        DocumentController.setPageNumber(engine, pageNumber);
        LocalStack state = new LocalStack();
        HistoryStack context = new HistoryStack();
        LinkEntry[] pending = new LinkEntry[1];
        // Rebuilds style, history context and any pending link from the saved nesting into fresh
        // stacks and the engine context.
        saved.simulate(state, context, DocumentController.getContext(engine), pending);
        ExpressionStack exprStack;
        (exprStack = new ExpressionStack(saved)).updateTopLevel();
        // The top level of the copied stack sets the render offset. It is also runLoop's limit, so
        // link tags up to that point are not pushed again.
        int offset = exprStack.getTopLevel();
        DocumentController.getRenderer(engine).render(position, offset, DocumentController.getContext(engine), state, context);

        byte[] tail;
        try {
            tail = DocumentController.getRenderer(engine).readBytes();
        }
        catch (IOException e) {
            tail = null;
        }

        Widget[] items;
        // A link left open in the saved state becomes a DocumentCursor in the second slot, after
        // the kind 6 start element.
        if (pending[0] != null) {
            (items = new Widget[2])[1] = new DocumentCursor(pending[0], DocumentController.getRenderer(engine).getStyle().getFrame(), DocumentController.getRenderer(engine).getLength());
        }
        else {
            items = new Widget[1];
        }
        items[0] = new SizedElement(6, DocumentController.getRenderer(engine).getStyle().getFrame(), position);
        engine.pageLayout.setItems(items, position, tail, exprStack);

        int token;
        // Pulls an event; if it is 0, pulls once more so runLoop starts on real content.
        if ((token = DocumentController.getRenderer(engine).nextEvent()) == 0) {
            token = DocumentController.getRenderer(engine).nextEvent();
        }

        // When record is set, the history is reset to just this restored page, with the tail as
        // its pixel data.
        if (record) {
            DocumentController.getHistoryStack(engine).clear();
            DocumentController.getHistoryStack(engine).push(exprStack, position, pageNumber, tail);
        }

        boolean ok = tryLayout(engine.pageLayout, engine.pageLayout);
        engine.buffer.setModel(engine.pageLayout);
        DocumentController.setMatchIndex(engine, -1);
        runLoop(token, ok, offset, exprStack, 0x7FFFFFFF);
        updateView(engine.pageLayout);
        engine.pages = null;
        engine.history.applyLayout();
    }

    private int computeSize() {
        int size;
        // The fixed part is the 48 bytes of the twelve ints writeTo emits, followed by the header
        // bytes and the trail. The total is only right if the trail writes exactly getByteSize()
        // bytes.
        return (size = DocumentController.getHistoryStack(engine).peekData().length + 48 + DocumentController.getHistoryStack(engine).peek().getByteSize());
    }

    private void writeTo(OutputStream output) throws IOException {
        DataOutputStream out;
        (out = new DataOutputStream(output)).writeInt(1145132097);
        // The size field excludes the first two ints, so readFrom's total counts only what follows
        // it.
        out.writeInt(computeSize() - 8);
        out.writeInt(1161970002);
        out.writeInt(1);
        out.writeInt(0);
        out.writeInt(1161975379);
        out.writeInt(4);
        out.writeInt(engine.document.header.uniqueId);
        out.writeInt(1);
        out.writeInt(8);
        out.writeInt(-1);
        out.writeInt(0);
        // Header bytes come before the entry's own serialisation. readFrom reads them back as buf
        // and rest.
        out.write(DocumentController.getHistoryStack(engine).peekData());
        DocumentController.getHistoryStack(engine).peek().write(out);
    }

    private boolean readFrom(InputStream input, int extent, int page) {
        byte[] buf = null;
        ExpressionStack exprStack;
        DataInputStream data = new DataInputStream(input);
        try {
            // A wrong first or second tag returns false directly. The later checks throw, and the
            // catch turns the throw into false.
            if (data.readInt() != 1145132097) {
                return false;
            }

            int total = data.readInt();
            if (data.readInt() != 1161970002) {
                return false;
            }

            if (data.readInt() != 1) {
                throw new Exception("version not supported");
            }

            int tableLen = data.readInt();
            // Skips tableLen ints, which is 0 for blocks made by writeTo.
            data.skipBytes(tableLen << 2);
            if (data.readInt() != 1161975379) {
                throw new Exception("Wrong format");
            }

            if (data.readInt() != 4) {
                throw new Exception("Must read 4 I don't know why");
            }

            // Skips the document id and the following int. The id is not compared with the open
            // document.
            data.skipBytes(4);
            data.readInt();
            int nameLen = data.readInt();
            // Skips nameLen bytes. For writeTo's output, nameLen is 8, which covers the -1 and the
            // 0.
            data.skipBytes(nameLen);
            int bodyLen = data.readInt();
            data.readInt();
            // 36 is the nine ints from the second tag through bodyLen. The int read after bodyLen
            // belongs to bodyLen, so only bodyLen - 4 body bytes follow. For total 500, tableLen
            // 0, nameLen 8 and bodyLen 100, rest is 356.
            long restLen = (long)total - ((long)tableLen << 2) - nameLen - bodyLen - 36;
            // The long arithmetic and these bounds reject negative or oversized lengths before
            // anything is allocated. bodyLen below 4 would make the body length negative.
            if (tableLen < 0 || nameLen < 0 || bodyLen < 4 || restLen < 0 || restLen > Integer.MAX_VALUE) {
                throw new Exception("Wrong format");
            }
            buf = readBlock(data, bodyLen - 4);
            byte[] rest = readBlock(data, (int)restLen);
            exprStack = new ExpressionStack(rest);
        }
        catch (Exception e) {
            return false;
        }

        try {
            // The body bytes go back into the renderer before replay. A write failure is ignored,
            // and replay still runs.
            DocumentController.getRenderer(engine).writeBytes(buf);
        }
        catch (IOException ioException) {
        }

        // Rebuilds the page at extent, taken as a text position, and records it as the only
        // history entry.
        replay(page, exprStack, extent, true);
        return true;
    }

    private static byte[] readBlock(DataInputStream in, int length) throws IOException {
        // The initial buffer is capped at 8192, so a large declared length grows the buffer as
        // bytes arrive instead of reserving it up front. A length of 0 or less returns an empty
        // array.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        while (length > 0) {
            int n = in.read(chunk, 0, Math.min(length, chunk.length));
            // A stream that ends before length bytes throws EOFException, and readFrom turns that
            // into false.
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            length -= n;
        }
        return out.toByteArray();
    }

    public final void save(OutputStream output) throws IOException {
        DataOutputStream out;
        (out = new DataOutputStream(output)).writeInt(DocumentController.getHistoryStack(engine).peekPosition());
        out.writeInt(DocumentController.getHistoryStack(engine).peekPageNumber());
        // The navigator writes to the raw stream after the two ints. No flush is needed, because
        // DataOutputStream does not buffer its writes.
        engine.navigator.writeTo(output);
    }

	public final void load(InputStream input) throws IOException {
        DataInputStream data;
        // The two leading ints are read in the order save writes them, text position then page
        // number, and passed on as position and page. A false result from readFrom is not reported
        // to the caller.
        readFrom(input, (data = new DataInputStream(input)).readInt(), data.readInt());
    }

    static boolean tryLayoutFor(SessionCodec codec, ItemLayout layout, ItemLayout scroll) {
        return codec.tryLayout(layout, scroll);
    }

    /**
     * The j argument is not used; runLoop always gets -1, so every op 48 tag is parsed.
     */
    static void runLoopFor(SessionCodec codec, int startToken, boolean running, int j, ExpressionStack exprStack, int stopAt) {
        codec.runLoop(startToken, running, -1, exprStack, stopAt);
    }

    static void updateViewFor(SessionCodec codec, ItemLayout layout) {
        codec.updateView(layout);
    }

    static void finishPass(SessionCodec codec, boolean cacheLayout) {
        // Optionally saves back history, then scans for the content start and stores a fresh start
        // layout before laying out. A format error is swallowed, and execute runs anyway.
        if (cacheLayout) {
            DocumentController.getBackHistory(codec.engine).save();
        }

        try {
            codec.runScript(false);
        }
        catch (BookException e) {
        }

        codec.execute();
    }

    static void replayFor(SessionCodec codec, int pageIndex, ExpressionStack exprStack, int position, boolean reload) {
        codec.replay(pageIndex, exprStack, position, reload);
    }

    static void flushAndRender(SessionCodec codec) {
        DocumentController.getHistoryStack(codec.engine).clear();
        // pos is where the current page's first gap lies. The aim is to lay out the page that ends
        // there.
        int pos = codec.engine.pageLayout.getFirstGap();
        DocumentController.decrementPageNumber(codec.engine);
        // Stepping back below page 1 recomputes the page number from pos, using the current view
        // size, in place of the decremented value.
        if (DocumentController.getPageNumber(codec.engine) <= 0) {
            codec.engine.document.setRecordSize(DocumentController.getViewWidth(codec.engine), DocumentController.getViewHeight(codec.engine), DocumentController.getContext(codec.engine).getType().lineHeight());
            DocumentController.setPageNumber(codec.engine, codec.engine.document.getRecordIndex(pos - codec.engine.contentStart));
        }

        int width = DocumentController.getViewWidth(codec.engine);
        int height = DocumentController.getViewHeight(codec.engine);
        int size = DocumentController.getContext(codec.engine).getType().lineHeight();
        int span;
        // Backs off four per size-by-size cell plus 64 per row of height size. For 240 by 320 with
        // size 16 that is 300 * 4 + 20 * 64 = 2480 before pos, never before contentStart. size must be
        // non-zero.
        if ((span = pos - ((width * height / (size * size) << 2) + (height / size << 6))) < codec.engine.contentStart) {
            span = codec.engine.contentStart;
        }

        // A suspended jump to span, followed by layout up to pos, gives the justifier the lines
        // needed to find where the previous page starts.
        codec.sendSegment(span, true);
        DocumentController.getRenderer(codec.engine).nextEvent();
        int token;
        if ((token = DocumentController.getRenderer(codec.engine).lastEvent()) == 0) {
            token = DocumentController.getRenderer(codec.engine).nextEvent();
        }

        ExpressionStack exprStack = codec.engine.pageLayout.getRenderer();
        boolean ok = codec.tryLayout(codec.engine.pageLayout, codec.engine.pageLayout);
        // The justifier is invalidated before this trial layout so that findPageStart reflects
        // only the lines laid out now.
        DocumentController.getPool(codec.engine).justifier.invalidate();
        DocumentController.setMatchIndex(codec.engine, -1);
        codec.runLoop(token, ok, -1, exprStack, pos);
        int previousStart;
        // If the previous page would start at or before contentStart, this is the first page.
        if ((previousStart = DocumentController.getPool(codec.engine).justifier.findPageStart()) <= codec.engine.contentStart) {
            DocumentController.setPageNumber(codec.engine, 1);
        }

        codec.engine.buffer.setModel(codec.engine.pageLayout);
        codec.engine.pages = null;
        codec.engine.history.applyLayout();
        // Rebuilds nesting and link state from span up to the previous page start, then execute
        // lays out that page from there.
        codec.drain(span, previousStart);
        DocumentController.getRenderer(codec.engine).nextEvent();
        codec.execute();
    }

    static void runExecute(SessionCodec codec) {
        codec.execute();
    }

    static void loadEntry(SessionCodec codec, FontInfo entry) {
        // Saves back history before jumping to the entry.
        DocumentController.getBackHistory(codec.engine).save();
        codec.engine.navigator.readFrom(new ByteArrayInputStream(codec.engine.pageSource.getRecordData(entry)), entry.getOffset(), entry.getSize());
        // Keeps stepping the navigator until the layout's anchor reaches the entry's width or the
        // layout turns dirty. An entry that is already reached takes no steps.
        while (codec.engine.pageLayout.getAnchorIndex() < entry.getWidth() && !codec.engine.pageLayout.isDirty()) {
            codec.engine.navigator.execute();
        }
    }

    static int sizeOf(SessionCodec codec) {
        return codec.computeSize();
    }

    static void writeToFor(SessionCodec codec, OutputStream output) throws IOException{
        codec.writeTo(output);
    }

    static void runProcess(SessionCodec codec, boolean cb) throws BookException {
        // The flag cb is not used. This pass queues link requests from op 64 tags inside op 67 and
        // leaves the layout unchanged.
        codec.runScript(true);
    }

    static boolean loadFromBuffer(SessionCodec codec) {
        byte[] data;
        // No payload means nothing to restore. Otherwise the result is whatever the navigator's
        // read reports.
        if ((data = codec.engine.pageSource.getPayload()) == null) {
            return false;
        }
        else {
            if (!codec.engine.navigator.readFrom(new ByteArrayInputStream(data), codec.engine.pageSource.getLow(), codec.engine.pageSource.getHigh())) {
                return false;
            }

            return true;
        }
    }
}
