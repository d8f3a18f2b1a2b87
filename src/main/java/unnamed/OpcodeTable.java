package unnamed;

/**
 * The style rule of each tag: OPCODE_MAP gives, by EntityTable id, the row of OPCODE_RULES that an
 * open tag applies, or -1 for none.
 */
public final class OpcodeTable {

	// Column 0 is the rule type: 5 changes the font by the columns up to FACE_COL.
	static final int MODE_COL = 1;
	static final int COUNT_COL = 2;
	static final int BOLD_COL = 3;
	static final int BOLD_VALUE_COL = 4;
	static final int ITALIC_COL = 5;
	static final int ITALIC_VALUE_COL = 6;
	static final int UNDERLINE_COL = 7;
	static final int UNDERLINE_VALUE_COL = 8;
	static final int WRAP_COL = 9;
	static final int WRAP_VALUE_COL = 10;
	static final int OFFSET_COL = 11;
	static final int FACE_COL = 12;
	// 0 reads the font attributes, 1 the alignment and the indent, 3 the alignment only, 2 nothing
	static final int FLAG_COL = 13;
	static final int KIND_COL = 14;
	static final int SIZE_STEP_COL = 15;
	static final int SIZE_BASE_COL = 16;
	static final int SIZE_MODE_COL = 17;
	// Layout element of an open and of a close tag: 1 break, 2 block, 3 page break, 7 line break
	static final int OPEN_COL = 18;
	static final int CLOSE_COL = 19;

	static final byte[] OPCODE_MAP = {
		-1, -1, -1, 1, 2, -1, 3, 4, 5, 6,               // 0-9
		7, 8, 9, 9, 10, 10, 11, 12, 12, 13,             // 10-19
		14, 15, 16, 17, 18, 18, 19, 20, 21, 22,         // 20-29
		23, 0, 30, 29, 31, 24, 25, -1, 10, 32,          // 30-39
		24, 2, -1, -1, 26, 27, 27, 28, -1, -1,          // 40-49
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,         // 50-59
		-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,         // 60-69
		-1, -1, -1, -1, -1, 18, 18, 10, 10, -1,         // 70-79
		-1, -1, 11, 12, -1, -1, 1, -1, 21, -1,          // 80-89
		-1, -1, -1, 21, 1, 1                            // 90-95
	};

	static final byte[][] OPCODE_RULES = {
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 2, 1},      // 0 p
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 1, 1},      // 1 div
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0, 1, 1},      // 2 center
		{5, 3, 4, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 2, 2},      // 3 h1
		{5, 3, 3, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 2, 2},      // 4 h2
		{5, 3, 2, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 2, 2},      // 5 h3
		{5, 3, 1, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 2, 2},      // 6 h4
		{5, 3, 0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 2, 2},      // 7 h5
		{5, 3, -1, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 2, 2},     // 8 h6
		{5, 0, 0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},      // 9 b
		{5, 0, 0, 0, 0, 3, 1, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},      // 10 i
		{5, 0, 0, 0, 0, 0, 0, 3, 1, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},      // 11 u
		{5, 0, 0, 0, 0, 0, 0, 0, 0, 3, 1, 0, 0, 2, 0, 0, 0, 0, 0, 0},      // 12 s
		{5, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},      // 13 big
		{5, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0},      // 14 small
		{5, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 7, 0, 2, 0, 0, 0, 0, 0, 0},      // 15 sub
		{5, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 2, 0, 0, 0, 0, 0, 0},      // 16 sup
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},      // 17 font
		{5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 0, 0, 0, 0, 0},      // 18 tt
		{5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 3, 0, 0, 0, 0, 2, 2},      // 19 pre
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2},      // 20 blockquote
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 2, 2},      // 21 ul
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 100, 2, 2, 2},    // 22 ol
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 2},      // 23 dl
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 1, 1},      // 24 li
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1, 1},      // 25 dd
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0},      // 26 table
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0},      // 27 tr, td
		{5, 0, 0, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 3, 0, 0, 0, 0, 0},      // 28 th
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0},      // 29 hr
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 7, 0},      // 30 br
		{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 0},      // 31 mbp:pagebreak
		{5, 0, 0, 0, 0, 3, 1, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 1, 1}       // 32 address
	};
}
