package unnamed;

/**
 * Scanner tables for plain text and for search, each a single table set.
 * DEFAULT (plain books, StreamParser): 13 a run of spaces, 14 a run of blanks with a tab, 15 a
 * line break, 17 a run of text.
 * RAW (search in plain books): as DEFAULT, but each text char is a token 17 of its own, so a match
 * always ends at a token end.
 * TAGGED (search in marked-up books): 18 whitespace or a block tag (p, br, td...), 16 an entity,
 * 17 one char; any other tag or comment is one token that is skipped.
 */
final class TokenSource {
	static final DecoderTables DEFAULT = plain(false);
	static final DecoderTables RAW = plain(true);
	static final DecoderTables TAGGED = tagged();

	private static DecoderTables plain(boolean charByChar) {
		// Classes: ' ', tab, LF, CR and the rest; rules: r0 spaces, r1 blanks with a tab, r2 line
		// break, r3 text.
		DecoderTables t = new DecoderTables(new String[] {" ", "\t", "\n", "\r"}, 'x', 1,
				new int[] {0, 13, 0, 0, 14, 0, 0, 15, 0, 0, 17, 0});
		// 0: start
		t.state(0, charByChar ? DecoderTables.end(3) : 4, DecoderTables.STOP);
		t.on(0, 0, " ", 1);
		t.on(0, 0, "\t", 2);
		t.on(0, 0, "\n", DecoderTables.end(2));
		t.on(0, 0, "\r", 3);
		// 1: spaces
		t.state(0, DecoderTables.STOP, 0);
		t.on(0, 1, " ", 1);
		t.on(0, 1, "\t", 2);
		// 2: blanks after a tab
		t.state(0, DecoderTables.STOP, 1);
		t.on(0, 2, " \t", 2);
		// 3: CR, maybe followed by LF
		t.state(0, DecoderTables.STOP, 2);
		t.on(0, 3, "\n", DecoderTables.end(2));
		// 4: text
		t.state(0, 4, 3);
		t.on(0, 4, " \t\n\r", DecoderTables.STOP);
		return t;
	}

	private static DecoderTables tagged() {
		// Classes: whitespace, '&', ';', '<', '>', '!', '-', '/', ':', '#' and the digits 0, 7-9,
		// then each letter and each digit 1-6 on its own (the names of block tags are spelt with
		// them); rules: r0 whitespace or block tag, r1 entity, r2 char, r3 skipped markup.
		String[] classes = new String[10 + 26 + 6];
		String[] fixed = {" \t\n\r\f", "&", ";", "<", ">", "!", "-", "/", ":", "#0789"};
		System.arraycopy(fixed, 0, classes, 0, 10);
		for (int i = 0; i < 26; i++) {
			classes[10 + i] = "" + (char) ('A' + i) + (char) ('a' + i);
		}
		for (int i = 0; i < 6; i++) {
			classes[36 + i] = "" + (char) ('1' + i);
		}
		DecoderTables t = new DecoderTables(classes, '~', 1, new int[] {0, 18, 0, 0, 16, 0, 0, 17, 0, 2, 0, 0});
		String name = "#0123456789abcdefghijklmnopqrstuvwxyz";
		// 0: start
		t.state(0, DecoderTables.end(2), DecoderTables.STOP);
		t.on(0, 0, " ", 1);
		t.on(0, 0, "&", 2);
		t.on(0, 0, "<", 4);
		// 1: whitespace
		t.state(0, DecoderTables.STOP, 0);
		t.on(0, 1, " ", 1);
		// 2, 3: entity
		for (int row = 2; row <= 3; row++) {
			t.state(0, DecoderTables.STOP, 1);
			t.on(0, row, name, 3);
			t.on(0, row, ";", DecoderTables.end(1));
		}
		// 4: '<'; 11: "</"
		t.state(0, 5, 3);
		t.on(0, 4, ">", DecoderTables.end(3));
		t.on(0, 4, "!", 6);
		t.on(0, 4, "/", 11);
		// 5: in a tag
		t.state(0, 5, 3);
		t.on(0, 5, ">", DecoderTables.end(3));
		// 6, 7: "<!", "<!-"
		for (int row = 6; row <= 7; row++) {
			t.state(0, 5, 3);
			t.on(0, row, "-", row + 1);
			t.on(0, row, ">", DecoderTables.end(3));
		}
		// 8: comment; 9: '-' in it; 10: "--" in it
		t.state(0, 8, 3);
		t.on(0, 8, "-", 9);
		t.state(0, 8, 3);
		t.on(0, 9, "-", 10);
		t.state(0, 8, 3);
		t.on(0, 10, "-", 10);
		t.on(0, 10, ">", DecoderTables.end(3));
		t.state(0, 5, 3);
		t.on(0, 11, ">", DecoderTables.end(3));
		// 12: in a block tag, which parts words as whitespace does
		t.state(0, 12, 0);
		t.on(0, 12, ">", DecoderTables.end(0));
		// The names of the block tags, letter by letter from '<' and "</": after a whole name, a
		// space, '/' or '>' makes the tag a block tag.
		String[] blocks = {"p", "div", "br", "hr", "li", "dt", "dd", "dl", "td", "th", "tr", "table", "ul", "ol",
				"h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "center", "body", "mbp:pagebreak"};
		java.util.Hashtable rows = new java.util.Hashtable();
		for (int b = 0; b < blocks.length; b++) {
			for (int i = 1; i <= blocks[b].length(); i++) {
				String prefix = blocks[b].substring(0, i);
				Integer row = (Integer) rows.get(prefix);
				if (row == null) {
					row = new Integer(t.state(0, 5, 3));
					rows.put(prefix, row);
					t.on(0, row.intValue(), ">", DecoderTables.end(3));
					String c = prefix.substring(i - 1);
					if (i == 1) {
						t.on(0, 4, c, row.intValue());
						t.on(0, 11, c, row.intValue());
					} else {
						t.on(0, ((Integer) rows.get(prefix.substring(0, i - 1))).intValue(), c, row.intValue());
					}
				}
			}
			int last = ((Integer) rows.get(blocks[b])).intValue();
			t.on(0, last, " /", 12);
			t.on(0, last, ">", DecoderTables.end(0));
		}
		return t;
	}
}
