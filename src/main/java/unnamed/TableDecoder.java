package unnamed;

/**
 * A table-driven finite state machine for character classification.
 * Looks up transitions in pre-computed tables, processing one character
 * at a time with early exit.
 */
public final class TableDecoder {
    // Current state in the state machine
    private int current;
    // Result code from last decoding operation
    private int result;
    // Seed for the character value transformation
    private final int seed;
    // Transition tables per table set
    private byte[][] transitions;
    // Character class tables per table set
    private byte[][] classMaps;
    // Row width of each transition table
    private int[] strides;
    // Starting table set index
    private int startState = 0;
    // Index of the active table set
    private int state;
    // Active transition table
    private byte[] activeTransitions;
    // Active class map
    private byte[] activeClassMap;
    // Active row width
    private int activeStride;
    // Rule headers indexed by result code
    private Header[] rules;

    public TableDecoder(int seed) {
        this.seed = seed;
    }

    /**
     * Loads parsed state machine definitions into the decoder.
     */
    public final void load(DecoderTables tables) {
        transitions = tables.transitions;
        strides = tables.strides;
        classMaps = tables.classMaps;
        // The start table set becomes the active one; the cached tables below must match it.
        startState = state = tables.startState;
        activeTransitions = transitions[state];
        activeStride = strides[state];
        activeClassMap = classMaps[state];
        rules = tables.rules;
    }

    /**
     * Updates active tables if the table set has changed.
     */
    public final void setState(int newState) {
        // Swaps the cached tables only on a real change. newState must index the loaded table
        // arrays.
        if (state != newState) {
            state = newState;
            activeTransitions = transitions[state];
            activeStride = strides[state];
            activeClassMap = classMaps[state];
        }
    }

    /**
     * Returns the configured start state.
     */
    public final int getStartState() {
        return startState;
    }

    /**
     * Returns the current state ID.
     */
    public final int getState() {
        return state;
    }

    /**
     * Resets to state zero with no result.
     */
    public final void reset() {
        // Resets the row within the active table set; the table set itself is kept.
        current = 0;
        result = -1;
    }

    /**
     * Returns the result code from last decoding.
     */
    public final int getResult() {
        return result;
    }

    /**
     * Decodes a character sequence against the state machine.
     * Processes up to numCharsToProcess characters, stopping on:
     * - A state that is negative (indicating a rule match)
     * - Running out of range
     * 
     * @param text The text to decode
     * @param numCharsToProcess Maximum characters to process
     * @param rangeToProcess The position and remaining length of text to process
     * @return True if decoding stopped on a negative state or the range ran out
     */
    public final boolean decode(TextBuffer text, int numCharsToProcess, Span rangeToProcess) {
        // Keeps the last non-negative state, whose row supplies the result when no rule matches.
        byte prevState = (byte) current;
        boolean continueProcessing = true;
        while (numCharsToProcess > 0) {
            int index = text.start + rangeToProcess.start;

            // Resume the key stream from the nearest cached position at or before the index
            int cached;
            int position;
            int key;
            // Each character is XORed with a key that advances one step per position. A cached
            // position at or before the index lets the key resume from there. Otherwise it starts
            // from the seed at position -1 relative to the buffer.
            if ((cached = text.startPos.position) >= 0 && (position = cached - text.baseOffset) <= index) {
                key = text.startPos.key;
            } else if ((cached = text.endPos.position) >= 0 && (position = cached - text.baseOffset) <= index) {
                key = text.endPos.key;
            } else {
                position = -1 - text.baseOffset;
                key = seed ^ 0x57f6b871;
            }

            // One step per position. Resuming from a nearby cache keeps this loop short.
            while (position < index) {
                key = (key + 1864677002) * -701744411;
                position++;
            }

            // Caches this index's key so the next call, which reads the following character, needs
            // a single step.
            text.startPos.position = index + text.baseOffset;
            text.startPos.key = key;

            // Indices before the buffer read as a space.
            char ch = index < 0 ? ' ' : (char) (text.data[index] ^ key);
            boolean wordChar = CharClass.isWordChar(ch);
            if (ch == '\u200c') {
                wordChar = true;
            }
            // Word characters (including U+200C) collapse to class input 0x81 and other non-ASCII
            // to 0x80. The class map therefore needs only 0x82 entries.
            if (wordChar) {
                ch = '\u0081';
            } else if (ch >= '\u0080') {
                ch = '\u0080';
            }

            // Get transition and check if it's valid
            current = activeTransitions[current * activeStride + activeClassMap[ch]];
            // A negative state ends decoding without consuming the character here.
            if (current < 0) {
                // State is negative, which indicates a rule match
                continueProcessing = false;
                break;
            }

            prevState = (byte) current;
            // end counts the characters left in the range, and start advances with each consumed
            // one.
            rangeToProcess.end--;
            rangeToProcess.start++;
            if (rangeToProcess.end == 0) {
                numCharsToProcess = 0;
                continue;
            }
            --numCharsToProcess;
        }

        // A break always leaves numCharsToProcess above zero. A negative state other than -1
        // encodes a rule, and that character counts as consumed. For example, state -5 gives
        // result 3.
        if (numCharsToProcess != 0 && current != -1) {
            rangeToProcess.start++;
            result = -2 - current;
        } else {
            // The last column of each row holds that state's result.
            result = activeTransitions[prevState * activeStride + activeStride - 1];
        }

        // False only when numCharsToProcess ran out first.
        return !continueProcessing || rangeToProcess.end == 0;
    }

    /**
     * Gets a rule header by index.
     */
    public final Header getRule(int index) {
        return rules[index];
    }
}
