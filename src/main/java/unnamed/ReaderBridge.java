package unnamed;

import java.io.IOException;

public final class ReaderBridge {
    private final DocumentController controller;

    private ReaderBridge(DocumentController controller, byte b) {
        this.controller = controller;
    }

    public final boolean isAvailable() {
        NavigationState.restart(this.controller.events);
        NavigationState.refresh(this.controller.events);
        return this.controller.buffer.state.hasPages();
    }

    public final void endSession() {
        if (!this.controller.buffer.state.isPainted()) {
            return;
        }
        this.controller.buffer.state.setFocused(false);
        NavigationState.restart(this.controller.events);
        NavigationState.pulse(this.controller.events);
    }

    public final void setPosition(int position) {
        this.controller.buffer.state.setPosition(position);
    }

    public final boolean moveTo(int position) {
        return this.controller.buffer.state.moveTo(position);
    }

    public final boolean checkPosition(int position) {
        return this.controller.buffer.state.checkPosition(position);
    }

    public final String getName() {
        return this.controller.buffer.state.getName();
    }

    public final ItemRecord[] loadEntries(DictionarySearch search, String word, DictionaryInfo info) {
        try {
            if (word == null) {
                word = CharClass.normalize(this.controller.buffer.state.getName());
            }
            if ((this.controller.settings.header.dictInLanguage > -1) && (this.controller.settings.header.dictOutLanguage > -1) && (this.controller.settings.header.dictInLanguage != this.controller.settings.header.dictOutLanguage)) {
                DictException lastError = null;
                ItemRecord[] res1;
                ItemRecord[] res2;
                try {
                    res1 = search.search(word, this.controller.settings.header.dictInLanguage);
                } catch (DictException e) {
                    res1 = null;
                }
                try {
                    res2 = search.search(word, this.controller.settings.header.dictOutLanguage);
                } catch (DictException e) {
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
                return search.search(word, this.controller.settings.header.language);
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public final FontInfo openStream(int flags) {
        byte[] dict;
        try {
            dict = this.controller.reader.getFileSize();
        } catch (IOException e) {
            dict = null;
        }
        String name = this.controller.buffer.state.getName();
        if (name.length() <= 0) {
            name = new StringBuffer().append("p.").append(this.controller.document.getBookId()).toString();
        }
        FontInfo info = this.controller.pageSource.open(this.controller.buffer.state.getIndex(), this.controller.buffer.state.getSize(), this.controller.document.getType(), this.controller.document.getBookId(), name, dict, flags);
        this.controller.pages = null;
        this.controller.batch.clear();
        return info;
    }

    public final boolean setRegion(int begin, int end, int top, int left) {
        NavigationState.restart(this.controller.events);
        return this.controller.buffer.state.setRegion(begin, end, top, left);
    }

    ReaderBridge(DocumentController controller) {
        this(controller, (byte) 0);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
