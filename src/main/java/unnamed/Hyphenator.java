/*
 * Computes hyphenation points for a string by walking it from the end toward the start, using
 * CharCategory classes and a few letter-pair rules. Leading and trailing runs of certain classes
 * are trimmed first and set flags that suppress the outermost split points. Candidate points are
 * collected into one PositionList, and the accepted ones are copied into another, which is
 * returned. Text whose backward walk runs fewer rounds than required gets an empty list.
 */
package unnamed;

public final class Hyphenator {
    
    public final PositionList hyphenate(String text) {
        int pos = 0;
        int left = 0;
        
        int leftLimit = 0;
        int s = scanForward(text.toLowerCase(), (byte) 3, pos);
        
        // A leading run of class 3 sets leftLimit, which later drops the leftmost candidate.
        if (pos != s) {
            leftLimit = 1;
            pos = s;
        }
        
        pos = scanForward(text.toLowerCase(), (byte) 4, pos);
        int e = text.length();
        int rightLimit = 0;
        int t = scanBackward(text.toLowerCase(), (byte) 3, e);
        
        // A trailing run of class 3 sets rightLimit, which leaves the first round's point (the
        // rightmost split) unrecorded.
        if (e != t) {
            rightLimit = 1;
            e = t;
        }
        
        // v is where the backward walk starts: before any trailing class-3 and class-4 runs.
        int v = scanBackward(text.toLowerCase(), (byte) 4, e);

        int rightLeftOff = rightLimit != 0 ? 2 : 1;
        int leftLeftOff = leftLimit != 0 ? 2 : 1;
        int syllableCount = leftLeftOff + rightLeftOff;
        // Each flag adds one to syllableCount, which ranges from 2 to 4; only with both flags set
        // (4) are 4 rounds needed instead of 3.
        int minimumCount = syllableCount > 3 ? 4 : 3;
        
        PositionList positions = new PositionList(text);
        PositionList candidates = new PositionList(text);
        
        int syllableNum = 1;
        for (; ; ++syllableNum) {

            // Rounds run right to left; with rightLeftOff 2, the first round's point is found but
            // not recorded.
            boolean record = (rightLeftOff <= syllableNum);
            s = v;
            
            // Skips back over a class-1 run and then a class-2 run; if there is no class-2 run, t1
            // equals t2, v stays at s and the loop ends.
            int t1 = scanBackward(candidates.toString().toLowerCase(), (byte) 1, s);
            int t2 = scanBackward(candidates.toString().toLowerCase(), (byte) 2, t1);
            
            if (t1 == t2) {
                v = s;
            }
            else {
                // u starts at the left edge of the class-2 run and is moved left so that pairs
                // such as "tr", "bl" or "gn" begin the right-hand part: with "tr" before u, u
                // drops by 2, and with a lone "n" it drops by 1.
                int u = t2;
                boolean enoughSymbols = false;
                if (u >= 2) {
                    char c1 = candidates.toString().toLowerCase().charAt(u - 2);
                    char c2 = candidates.toString().toLowerCase().charAt(u - 1);
                    switch (c2) {
                        case 'n': {
                            if (c1 == 'g') {
                                u -= 2;
                            }
                            else {
                                --u;
                            }
                            
                            enoughSymbols = true;
                            break;
                        }
                        case 'r': {
                            switch (c1) {
                                case 'b':
                                case 'd':
                                case 'g':
                                case 'v':
                                case 'f':
                                case 't':
                                case 'p':
                                case 'c': {
                                    u -= 2;
                                    break;
                                }
                                default: {
                                    --u;
                                }
                            }
                            
                            enoughSymbols = true;
                            break;
                        }
                        case 'l': {
                            switch (c1) {
                                case 'b':
                                case 'g':
                                case 'p':
                                case 'f':
                                case 'c': {
                                    u -= 2;
                                    break;
                                }
                                default: {
                                    --u;
                                }
                            }
                            
                            enoughSymbols = true;
                            break;
                        }
                    }
                    
                    // A second check on the letters now before u keeps "ch", "sch", "th", "ph",
                    // "sh" and "wh" together; any other letter before "h" moves u back by 1 only.
                    if (u >= 2) {
                        c1 = candidates.toString().toLowerCase().charAt(u - 2);
                        c2 = candidates.toString().toLowerCase().charAt(u - 1);
                        if (c2 == 'h') {
                            switch (c1) {
                                case 'c': {
                                    if (u >= 3) {
                                        char c3 = candidates.toString().toLowerCase().charAt(u - 3);
                                        if (c3 == 's') {
                                            u -= 3;
                                            break;
                                        }
                                    }
                                    u -= 2;
                                    break;
                                }
                                case 'w':
                                case 't':
                                case 's':
                                case 'p': {
                                    u -= 2;
                                    break;
                                }
                                default: {
                                    --u;
                                }
                            }
                            
                            enoughSymbols = true;
                        }
                    }
                }
                
                // When no rule applied, a single class-1 character before u still moves to the
                // right-hand part.
                if (!enoughSymbols && u > 0 && CharCategory.classify(candidates.toString().toLowerCase().charAt(u - 1)) == 1) {
                    --u;
                }

                // A point at 0 would split before the first character, so it is never recorded.
                if (u != 0 && record) {
                    candidates.addPosition(u);
                }
                
                v = u;
            }
            
            // stop once no further split point is found
            if (s == v) { break; }
        }
        
        // syllableNum is the round in which the loop ended, so with minimumCount 3 a walk that
        // ends in round 2 gives no points.
        if (syllableNum < minimumCount) {
            return positions;
        }
        
        // leftLeftOff is now 1 when leftLimit was set, and that many of the leftmost candidates
        // are discarded.
        --leftLeftOff;
        int w = 0;
        
        int[] pts = candidates.getPositions();

        // Matches candidate positions in order through w, so pts must be ascending to be matched.
        // Points below 3 are never copied, so at least three characters precede any returned
        // point.
        for (int g = 0; g < candidates.toString().length(); ++g) {
            if (w < pts.length && pts[w] == g + 1) {
                if (leftLeftOff != 0) {
                    --leftLeftOff;
                }
                else if (g >= 2) {
                    positions.addPosition(g + 1);
                }
                
                ++w;
            }
        }

        return positions;
    }
    
    /**
     * Returns the first index at or after offset whose character is not of class code, or the
     * length if none is; null or empty text returns offset unchanged.
     */
    private static int scanForward(final String str, final byte code, final int offset) {
        int pos = offset;
        if (str != null && str.length() > 0) {
            final char[] chars = str.toCharArray();
            while (pos < chars.length && CharCategory.classify(chars[pos]) == code) {
                ++pos;
            }
        }
        
        return pos;
    }
    
    /**
     * Returns the start of the run of class code that ends just before offset, stopping at 0, and
     * offset must not exceed the text length. Null or empty text, or an offset of 0, returns
     * offset.
     */
    private static int scanBackward(final String str, final byte code, final int offset) {
        int pos = offset;
        if (str != null && str.length() > 0) {
            final char[] chars = str.toCharArray();

            if (pos > 0) {
                while (CharCategory.classify(chars[pos - 1]) == code) {
                    --pos;
                    if (pos == 0) { break; }
                }
            }
        }
        
        return pos;
    }
}
