/*
 * Exposes selection, dictionary lookup and highlight actions of a DocumentController. Each works
 * on the cursor in controller.buffer, and selection changes notify NavigationState through
 * controller.events so the view updates.
 */
package unnamed;

import java.io.IOException;

public final class ReaderBridge {
    private final DocumentController controller;

    private ReaderBridge(DocumentController controller, byte b) {
        this.controller = controller;
    }

    /**
     * Navigation state is restarted and refreshed before the first item is selected; the result is
     * whatever selectFirst reports.
     */
    public final boolean startSelection() {
        NavigationState.restart(this.controller.events);
        NavigationState.refresh(this.controller.events);
        return this.controller.buffer.cursor.selectFirst();
    }

    public final void endSelection() {
        // Without an active selection nothing is reset, so repeated calls do not restart or pulse
        // the navigation state.
        if (!this.controller.buffer.cursor.isActive()) {
            return;
        }
        this.controller.buffer.cursor.setActive(false);
        NavigationState.restart(this.controller.events);
        NavigationState.pulse(this.controller.events);
    }

    public final void setHighlightColor(int color) {
        this.controller.buffer.cursor.setOffset(color);
    }

    public final boolean moveSelection(int direction) {
        return this.controller.buffer.cursor.navigate(direction);
    }

    public final boolean moveSelectionEnd(int direction) {
        return this.controller.buffer.cursor.moveCursor(direction);
    }

    public final String getName() {
        return this.controller.buffer.cursor.getText();
    }

    /**
     * A null word means the normalized selected text. When the header names two different
     * languages, both are searched and input-language results come first; a failed search is
     * dropped, and if both fail the output-language error is thrown. Otherwise one search uses the
     * header locale.
     */
    public final ItemRecord[] loadEntries(DictionarySearch search, String word, DictionaryInfo info) throws FormatException {
        try {
            if (word == null) {
                word = CharClass.normalize(this.controller.buffer.cursor.getText());
            }
            if ((this.controller.document.header.inputLanguage > -1) && (this.controller.document.header.outputLanguage > -1) && (this.controller.document.header.inputLanguage != this.controller.document.header.outputLanguage)) {
                FormatException lastError = null;
                ItemRecord[] res1;
                ItemRecord[] res2;
                try {
                    res1 = search.search(word, this.controller.document.header.inputLanguage);
                } catch (FormatException e) {
                    res1 = null;
                }
                try {
                    res2 = search.search(word, this.controller.document.header.outputLanguage);
                } catch (FormatException e) {
                    res2 = null;
                    lastError = e;
                }
                if ((res1 != null) && (res2 != null)) {
                    int len = res1.length;
                    ItemRecord[] result = new ItemRecord[len + res2.length];
                    for (int x = 0; x < len; x++) {
                        result[x] = res1[x];
                    }
                    for (int x = 0; x < res2.length; x++) {
                        result[x + len] = res2[x];
                    }
                    return result;
                } else if (res1 != null) {
                    return res1;
                } else if (res2 != null) {
                    return res2;
                } else {
                    throw lastError;
                }
            } else {
                return search.search(word, this.controller.document.header.locale);
            }
        } catch (Throwable t) {
            // Any throwable, checked or not, leaves unchanged rather than wrapped in a
            // FormatException.
            throw rethrow(t);
        }
    }

    public final FontInfo saveHighlight(int color) {
        byte[] dict;
        try {
            // A failed read is tolerated; the highlight is then saved with null data.
            dict = this.controller.dataSource.readBytes();
        } catch (IOException e) {
            dict = null;
        }
        String name = this.controller.buffer.cursor.getText();
        // An empty selection is named after the current page, such as "p.12".
        if (name.length() <= 0) {
            name = new StringBuffer().append("p.").append(this.controller.scroll.getCurrentPage()).toString();
        }
        FontInfo info = this.controller.pageSource.mergeAndAdd(this.controller.buffer.cursor.getStartOffset(), this.controller.buffer.cursor.getEndOffset(), this.controller.scroll.getPagePosition(), this.controller.scroll.getCurrentPage(), name, dict, color);
        // Dropping the cached pages makes them rebuild with the new highlight.
        this.controller.pages = null;
        // The new highlight is applied to the page at once.
        this.controller.history.applyLayout();
        return info;
    }

    public final boolean setRegion(int startX, int startY, int endX, int endY) {
        NavigationState.restart(this.controller.events);
        return this.controller.buffer.cursor.selectRange(startX, startY, endX, endY);
    }

    ReaderBridge(DocumentController controller) {
        this(controller, (byte) 0);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
