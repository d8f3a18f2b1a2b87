/*
 * Streaming pattern matcher. findMatch decodes the characters of a TextBuffer one at a time and
 * feeds them to matchChar, which keeps the matched prefix length in matchPos. Case-insensitive
 * search lowercases both pattern and text; whole-word search pads the pattern with spaces, turns
 * characters of category 3 or 4 into spaces, and feedEdge supplies the space a text edge stands
 * for. matchPos persists between calls, so a searcher is fed one text in order.
 */
package unnamed;

final class TextSearcher {
    private boolean caseSensitive;
    private boolean wholeWord;
    private char[] pattern;
    private char[] buffer;
    private char[] overlap;
    private int overlapCount;
    private int matchPos = 0;

    private TextSearcher(String p, boolean cs, boolean ww, byte unused) {
        this.caseSensitive = cs;
        this.wholeWord = ww;
        if (!cs) {
            p = p.toLowerCase();
        }
        if (this.wholeWord) {
            int len = p.length();
            this.pattern = new char[len + 2];
            this.pattern[0] = ' ';
            this.pattern[len + 1] = ' ';
            System.arraycopy(p.toCharArray(), 0, this.pattern, 1, len);
        } else {
            this.pattern = p.toCharArray();
        }
        this.buffer = new char[this.pattern.length];
    }

    /**
     * On a mismatch after a partial match, the matched characters from the second one on plus the
     * mismatching one are replayed, so a match starting inside the failed try is kept: pattern
     * "aab" on "aaab" replays "aa" and then matches the final 'b'.
     */
    private boolean matchChar(char c) {
        if (c == this.pattern[this.matchPos]) {
            this.buffer[this.matchPos] = c;
            this.matchPos++;
            if (this.matchPos == this.pattern.length) {
                return true;
            }
        } else if (this.matchPos > 0) {
            if (this.overlap != null) {
                // During a replay, a mismatch rewinds overlapCount by the matched length so the
                // outer replay loop continues, instead of starting a nested replay.
                this.overlapCount -= this.matchPos;
                this.matchPos = 0;
            } else {
                int size = this.matchPos;
                this.overlap = new char[size];
                System.arraycopy(this.buffer, 1, this.overlap, 0, size - 1);
                this.overlap[size - 1] = c;
                this.matchPos = 0;
                this.overlapCount = 0;
                // replay the partial match shifted by one character
                while (this.overlapCount < size) {
                    matchChar(this.overlap[this.overlapCount++]);
                }
                this.overlap = null;
            }
        }
        return false;
    }

    TextSearcher(String p, boolean cs, boolean ww) {
        this(p, cs, ww, (byte) 0);
    }

    /**
     * Returns true as soon as the last pattern character matches; the text index restarts at 0 on
     * every call.
     */
    static boolean findMatch(TextSearcher searcher, TextBuffer text) {
        int i = 0;
        int length = text.length;
        while (i < length) {
            char c;
            if (searcher.caseSensitive) {
                c = SearchThread.decodeChar(text, i++, null);
            } else {
                c = Character.toLowerCase(SearchThread.decodeChar(text, i++, null));
            }
            byte type;
            if (searcher.wholeWord && ((type = CharCategory.classify(c)) == 3 || type == 4)) {
                c = ' ';
            }
            if (searcher.matchChar(c)) {
                return true;
            }
        }
        return false;
    }

    /** Feeds the separator that an edge of the text stands for; true when it ends a whole-word match. */
    static boolean feedEdge(TextSearcher searcher) {
        return searcher.wholeWord && searcher.matchChar(' ');
    }

    /**
     * In whole-word mode the length includes the two padding spaces.
     */
    static int getLength(TextSearcher ts) {
        return ts.pattern.length;
    }
}
