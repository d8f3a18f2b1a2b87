package unnamed;

/**
 * The tables a TableDecoder runs on: per table set, a class map (char to class), the transitions
 * (a state is a row of stride bytes, one per class, the last byte being the rule the state
 * accepts with, or -1) and the rules (kind, token code, next table set).
 * A transition is the next row, STOP (the char is not consumed, the rule is that of the state
 * reached) or end(rule) (the char is consumed and the rule is given).
 * The sets of one instance share one class map and one stride, and are built row by row.
 */
final class DecoderTables {
	static final int STOP = -1;

	byte[][] transitions;
	int[] strides;
	byte[][] classMaps;
	int startState;
	Header[] rules;

	/**
	 * classes lists the chars of the classes 1, 2...; class 0 takes every other char and every
	 * char from 0x80 on, but word chars (0x81) take the class of wordChar.
	 */
	DecoderTables(String[] classes, char wordChar, int sets, int[] rules) {
		byte[] map = new byte[0x82];
		for (int c = 0; c < classes.length; c++) {
			for (int i = 0; i < classes[c].length(); i++) {
				map[classes[c].charAt(i)] = (byte) (c + 1);
			}
		}
		map[0x81] = map[wordChar];
		this.transitions = new byte[sets][0];
		this.strides = new int[sets];
		this.classMaps = new byte[sets][];
		for (int set = 0; set < sets; set++) {
			this.strides[set] = classes.length + 2;
			this.classMaps[set] = map;
		}
		// Each rule is three ints: kind (0 report the code, 2 skip, +32 switch to the level's
		// set), token code, level.
		this.rules = new Header[rules.length / 3];
		for (int r = 0; r < this.rules.length; r++) {
			this.rules[r] = new Header((byte) rules[3 * r], (short) rules[3 * r + 1], (byte) rules[3 * r + 2]);
		}
	}

	/**
	 * The transition that consumes the char and ends the token with the rule.
	 */
	static int end(int rule) {
		return -2 - rule;
	}

	/**
	 * Appends a state to the set, in which every char goes to fallback, and which accepts with
	 * the rule accept (-1 for none). Returns its row.
	 */
	final int state(int set, int fallback, int accept) {
		int stride = this.strides[set];
		byte[] old = this.transitions[set];
		byte[] grown = new byte[old.length + stride];
		System.arraycopy(old, 0, grown, 0, old.length);
		for (int c = 0; c < stride - 1; c++) {
			grown[old.length + c] = (byte) fallback;
		}
		grown[old.length + stride - 1] = (byte) accept;
		this.transitions[set] = grown;
		return old.length / stride;
	}

	/**
	 * In the row of the set, sends the classes of the given chars to target.
	 */
	final void on(int set, int row, String chars, int target) {
		for (int i = 0; i < chars.length(); i++) {
			this.transitions[set][row * this.strides[set] + this.classMaps[set][chars.charAt(i)]] = (byte) target;
		}
	}
}
