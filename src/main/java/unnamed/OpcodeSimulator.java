/*
 * Holds the current rendering parameters for text as an immutable RenderParams value, and replaces
 * that value with a rebuilt one whenever a setting changes. applyOpcode maps an opcode through
 * OpcodeTable.OPCODE_MAP to a row of OPCODE_RULES. Column 0 of that row either resets everything
 * to the construction-time font or applies the row's size, bold, italic, underline, wrap, offset
 * and face columns in that order. The row's FLAG_COL then reads the last values of tags 52, 109,
 * 51 and 66 from the TagStack to adjust size, kind and limits. The pool and base font are fixed at
 * construction and shared by the copy constructors.
 */
package unnamed;

public final class OpcodeSimulator {
    /**
     * Static and shared by every instance; applyFlags ORs it into the current font's underline, so
     * it can turn underline on but never off.
     */
    public static boolean forceUnderline;
    /**
     * Static; applyFlags passes it as the third RenderParams argument, replacing whatever value
     * the state held there.
     */
    public static int defaultMode;
    /**
     * Bit layout of the packed tag-109 value: bit 31 is the sign, bit 30 is the relative flag,
     * bit 29 marks a percent and bit 28 an em value (the unit bits); the rest is the level.
     */
    public static int signBit = Integer.MIN_VALUE;
    public static int relativeBit = 1 << 30;
    public static int percentBit = 1 << 29;
    public static int emBit = 1 << 28;
    /**
     * Used together with relativeBit when extracting the level from a tag-109 value, either to
     * clear those three flag bits or to fill them.
     */
    public static int unitBits = percentBit | emBit;

    /**
     * Used only when a rule's FACE_COL is 2, to build a font in the pool's current face.
     */
    private final FontFactory pool;
    /**
     * The font held at construction, which the copy constructors carry over unchanged. A full
     * reset, the base size, the bold reset and the size-step line height all read from it.
     */
    private final TextFont baseType;
    /**
     * Never modified in place here; each change assigns a newly built RenderParams.
     */
    private RenderParams state;
    /**
     * Set to 0 by a full reset, otherwise taken from tag 51 or the rule's KIND_COL.
     */
    private short kind;
    private String label = null;

    public OpcodeSimulator(FontFactory pool, RenderParams state, short kind) {
        this.pool = pool;
        this.baseType = state.getFont();
        this.state = state;
        this.kind = kind;
    }

    /**
     * The copy starts with the same state reference, but later applyOpcode calls on either object
     * reassign only that object's field.
     */
    public OpcodeSimulator(OpcodeSimulator other) {
        this.pool = other.pool;
        this.baseType = other.baseType;
        this.state = other.state;
        this.kind = other.kind;
        this.label = other.label;
    }

    /**
     * The base font still comes from other, not from the new state's font.
     */
    public OpcodeSimulator(OpcodeSimulator other, RenderParams state) {
        this.pool = other.pool;
        this.baseType = other.baseType;
        this.state = state;
        this.kind = other.kind;
        this.label = other.label;
    }

    /**
     * Rebuilds the state keeping bold, italic, wrap, base Y, padding and color. It ORs
     * forceUnderline into underline, sets the mode from defaultMode and passes
     * clampToLimit(Integer.MAX_VALUE) in the limit position.
     */
    public final void applyFlags() {
        TextFont font = this.state.getFont();
        this.state = new RenderParams(font.derive(font.isBold(), font.isItalic(), forceUnderline | font.isUnderlined()), this.state.isWrap(), defaultMode, this.state.getBaseY(), this.state.getPadding(), this.state.clampToLimit(Integer.MAX_VALUE), this.state.getColor());
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * Keeps the current style and weight and replaces only the index.
     */
    public final void setIndex(int index) {
        this.state = new RenderParams(this.state, index, this.state.getStyle(), this.state.getWeight());
    }

    public final void applyOpcode(short opcode, TagStack tags) {
        short rule;
        // Opcodes at or past the map's length, or mapped to -1, change nothing, not even through
        // the flag column.
        if (opcode < OpcodeTable.OPCODE_MAP.length && (rule = OpcodeTable.OPCODE_MAP[opcode]) != -1) {
            // Only categories 4 and 5 change the font or layout here; other categories go straight
            // to the flag column below.
            switch(OpcodeTable.OPCODE_RULES[rule][0]) {
                case 4:
                    // Full reset to the base font with wrap off, zero offset and padding, and the
                    // remaining numeric fields fixed as written; kind also returns to 0.
                    this.state = new RenderParams(this.baseType, false, 0, 16777215, 0, 0, 0);
                    this.kind = 0;
                    break;
                case 5:
                    switch(OpcodeTable.OPCODE_RULES[rule][OpcodeTable.MODE_COL]) {
                        default:
                        case 0:
                            break;
                        // Modes 1 and 2 call Navigation.nextStop COUNT_COL times, each time
                        // starting from the previous result. The direction flag is true only for
                        // mode 1, so a count of 2 means two successive stops from the current
                        // size.
                        case 1:
                        case 2:
                            byte count = OpcodeTable.OPCODE_RULES[rule][OpcodeTable.COUNT_COL];
                            TextFont font;
                            int size = (font = this.state.getFont()).fontSize();

                            for(int step = 0; step < count; ++step) {
                                size = Navigation.nextStop(font, size, OpcodeTable.OPCODE_RULES[rule][OpcodeTable.MODE_COL] == 1);
                            }

                            // Only the size changes; the font read before the loop supplies every
                            // other attribute.
                            this.state = new RenderParams(this.state, font.withSize(size));
                            break;
                        case 3:
                            byte stop = OpcodeTable.OPCODE_RULES[rule][OpcodeTable.COUNT_COL];
                            // Mode 3 picks an absolute stop offset by 2 and measured against the
                            // base size, so a count value of 1 asks for stop 3.
                            this.state = new RenderParams(this.state, Navigation.stopAt(stop + 2, this.state.getFont(), this.baseType.fontSize()));
                            break;
                        case 4:
                            // Mode 4 restores the base font's size while keeping the current bold,
                            // italic and underline.
                            this.state = new RenderParams(this.state, this.state.getFont().withSize(this.baseType.fontSize()));
                    }

                    // For each attribute column, 3 sets the value from the matching value column
                    // (greater than zero means on) and 4 resets it. Any other value leaves the
                    // attribute alone.
                    switch(OpcodeTable.OPCODE_RULES[rule][OpcodeTable.BOLD_COL]) {
                        case 3:
                            if (OpcodeTable.OPCODE_RULES[rule][OpcodeTable.BOLD_VALUE_COL] > 0) {
                                TextFont font = this.state.getFont();
                                this.state = new RenderParams(this.state, font.derive(true, font.isItalic(), font.isUnderlined()));
                            } else {
                                TextFont font = this.state.getFont();
                                this.state = new RenderParams(this.state, font.derive(false, font.isItalic(), font.isUnderlined()));
                            }
                            break;
                        case 4:
                            TextFont font = this.state.getFont();
                            // The bold reset copies the base font's bold setting.
                            this.state = new RenderParams(this.state, font.derive(this.baseType.isBold(), font.isItalic(), font.isUnderlined()));
                    }

                    switch(OpcodeTable.OPCODE_RULES[rule][OpcodeTable.ITALIC_COL]) {
                        case 3:
                            if (OpcodeTable.OPCODE_RULES[rule][OpcodeTable.ITALIC_VALUE_COL] > 0) {
                                TextFont font = this.state.getFont();
                                this.state = new RenderParams(this.state, font.derive(font.isBold(), true, font.isUnderlined()));
                            } else {
                                TextFont font = this.state.getFont();
                                this.state = new RenderParams(this.state, font.derive(font.isBold(), false, font.isUnderlined()));
                            }
                            break;
                        case 4:
                            TextFont font = this.state.getFont();
                            // Unlike the bold reset, this reset clears italic outright instead of
                            // copying it from the base font.
                            this.state = new RenderParams(this.state, font.derive(font.isBold(), false, font.isUnderlined()));
                    }

                    switch(OpcodeTable.OPCODE_RULES[rule][OpcodeTable.UNDERLINE_COL]) {
                        case 3:
                            if (OpcodeTable.OPCODE_RULES[rule][OpcodeTable.UNDERLINE_VALUE_COL] > 0) {
                                TextFont font = this.state.getFont();
                                this.state = new RenderParams(this.state, font.derive(font.isBold(), font.isItalic(), true));
                            } else {
                                TextFont font = this.state.getFont();
                                this.state = new RenderParams(this.state, font.derive(font.isBold(), font.isItalic(), false));
                            }
                            break;
                        case 4:
                            TextFont font = this.state.getFont();
                            // The underline reset likewise clears it rather than reading the base
                            // font.
                            this.state = new RenderParams(this.state, font.derive(font.isBold(), font.isItalic(), false));
                    }

                    // Wrap follows the same 3/4 scheme, and the current padding is passed through
                    // unchanged.
                    switch(OpcodeTable.OPCODE_RULES[rule][OpcodeTable.WRAP_COL]) {
                        case 3:
                            if (OpcodeTable.OPCODE_RULES[rule][OpcodeTable.WRAP_VALUE_COL] > 0) {
                                this.state = new RenderParams(this.state, true, this.state.getPadding());
                            } else {
                                this.state = new RenderParams(this.state, false, this.state.getPadding());
                            }
                            break;
                        case 4:
                            this.state = new RenderParams(this.state, false, this.state.getPadding());
                    }

                    // Only 6 and 7 set an offset; other values keep the current one.
                    switch(OpcodeTable.OPCODE_RULES[rule][OpcodeTable.OFFSET_COL]) {
                        case 6:
                            // Half the line height, so height 12 gives an offset of 6.
                            int offset = this.state.getFont().lineHeight() >> 1;
                            this.state = new RenderParams(this.state, this.state.isWrap(), offset);
                            break;
                        case 7:
                            // Half the descent, lowered: -((lineHeight - baseline) >> 1). For
                            // example, height 12 and baseline 8 give -2.
                            offset = -(this.state.getFont().lineHeight() - this.state.getFont().baseline() >> 1);
                            this.state = new RenderParams(this.state, this.state.isWrap(), offset);
                            break;
                        default:
                            break;
                    }

                    switch(OpcodeTable.OPCODE_RULES[rule][OpcodeTable.FACE_COL]) {
                        case 2:
                            TextFont font = this.state.getFont();
                            // Rebuilds the font in the pool's current face, keeping size, bold,
                            // italic and underline.
                            this.state = new RenderParams(this.state, this.pool.createFont(this.pool.getCurrentFace(), font.fontSize(), font.isBold(), font.isItalic(), font.isUnderlined()));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // Evaluated for every matched rule, including full resets and categories that skipped
            // the style columns.
            switch(OpcodeTable.OPCODE_RULES[rule][OpcodeTable.FLAG_COL]) {
                case 0:
                    int tagValue;
                    // The tag-52 value is applied only when positive; zero or -1 leaves the state
                    // as it is.
                    if ((tagValue = tags.lastValueOf((short)52)) > 0) {
                        this.state = new RenderParams(this.state, tagValue);
                    }

                    int levelFlags;
                    // A packed value of exactly -1 is skipped. For example, 0xCFFFFFFE has the
                    // sign and relative bits set, so level becomes 0xFFFFFFFE = -2 and stop 1 is
                    // chosen.
                    if ((levelFlags = tags.lastValueOf((short)109)) != -1) {
                        boolean relative = (levelFlags & relativeBit) != 0;
                        // sign-extend the level over the flag bits
                        int level = (levelFlags & signBit) != 0 ? levelFlags | unitBits | relativeBit : levelFlags & ~(unitBits | relativeBit);
                        if (relative) {
                            this.state = new RenderParams(this.state, Navigation.stopAt(level + 3, this.state.getFont(), this.baseType.fontSize()));
                        } else if (level > 0 && level < 8) {
                            this.state = new RenderParams(this.state, Navigation.stopAt(level, this.state.getFont(), this.baseType.fontSize()));
                        }
                    }
                    break;
                case 1:
                    // Tag 51 values 17, 18, 19, 20 and 22 map to kinds 1, 3, 2, 4 and 5. With no
                    // tag (-1) the rule's KIND_COL is used when nonzero, and any other value keeps
                    // the current kind.
                    tagValue = tags.lastValueOf((short)51);
                    switch(tagValue) {
                        case -1:
                            if (OpcodeTable.OPCODE_RULES[rule][OpcodeTable.KIND_COL] != 0) {
                                this.kind = OpcodeTable.OPCODE_RULES[rule][OpcodeTable.KIND_COL];
                            }
                            break;
                        case 17:
                            this.kind = 1;
                            break;
                        case 18:
                            this.kind = 3;
                            break;
                        case 19:
                            this.kind = 2;
                            break;
                        case 20:
                            this.kind = 4;
                            break;
                        case 22:
                            this.kind = 5;
                    }

                    // A positive step adds step times twice the base line height to the current
                    // limit, so step 1 with line height 12 adds 24. Size mode 1 uses base 1 when
                    // tag 66's last value is 46 and the column value otherwise, while mode 2
                    // forces 100.
                    if (OpcodeTable.OPCODE_RULES[rule][OpcodeTable.SIZE_STEP_COL] > 0) {
                        short sizeBase = OpcodeTable.OPCODE_RULES[rule][OpcodeTable.SIZE_BASE_COL];
                        if (OpcodeTable.OPCODE_RULES[rule][OpcodeTable.SIZE_MODE_COL] == 1) {
                            switch(tags.lastValueOf((short)66)) {
                                case 46:
                                    sizeBase = 1;
                                    break;
                                default:
                                    sizeBase = OpcodeTable.OPCODE_RULES[rule][OpcodeTable.SIZE_BASE_COL];
                            }
                        } else if (OpcodeTable.OPCODE_RULES[rule][OpcodeTable.SIZE_MODE_COL] == 2) {
                            sizeBase = 100;
                        }

                        this.state = new RenderParams(this.state, this.state.clampToLimit(Integer.MAX_VALUE) + OpcodeTable.OPCODE_RULES[rule][OpcodeTable.SIZE_STEP_COL] * (this.baseType.lineHeight() << 1), (short)OpcodeTable.OPCODE_RULES[rule][OpcodeTable.SIZE_MODE_COL], sizeBase);
                    }
                    break;
                // These categories apply only the tag-51 kind selection, without the size step.
                case 3:
                case 7:
                case 8:
                    tagValue = tags.lastValueOf((short)51);
                    switch(tagValue) {
                        case -1:
                            if (OpcodeTable.OPCODE_RULES[rule][OpcodeTable.KIND_COL] != 0) {
                                this.kind = OpcodeTable.OPCODE_RULES[rule][OpcodeTable.KIND_COL];
                            }
                            break;
                        case 17:
                            this.kind = 1;
                            break;
                        case 18:
                            this.kind = 3;
                            break;
                        case 19:
                            this.kind = 2;
                            break;
                        case 20:
                            this.kind = 4;
                            break;
                        case 22:
                            this.kind = 5;
                    }
            }

        }
    }

    /**
     * Returns the latest rebuilt state, so a RenderParams obtained earlier does not see later
     * opcodes.
     */
    public final RenderParams getFrame() {
        return this.state;
    }

    public final TextFont getType() {
        // The font of the current state, which can differ from the base font after any style or
        // size change.
        return this.state.getFont();
    }

    /**
     * Starts at the constructor's value and changes only through a full reset or the flag column.
     */
    public final short getKind() {
        return this.kind;
    }

    /**
     * Null until setLabel is called, unless copied from another instance.
     */
    public final String getLabel() {
        return this.label;
    }

}
