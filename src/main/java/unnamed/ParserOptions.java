package unnamed;

/**
 * Scanner tables for marked-up text (TagParser). The token codes: 1 '>', 9 "/>", 2 "<!", 3 "<?",
 * 4 "</", 5 '<', 6 text, 7 quoted value, 8 '=', 10 unquoted value, 11 name, 12 raw text up to and
 * including "</", 16 entity, 18 whitespace, 83 "<!--", 84 comment up to and including "-->".
 * The table sets: 0 content, 1 raw text, 2 inside a tag, 3 after an unknown attribute name,
 * 4 skip to '>', 5 value after '=', 6 comment. The tokens that open or close a tag, a value or a
 * comment switch the set; TagParser sets 1 to 4 itself where it must.
 */
final class ParserOptions {
	static final DecoderTables DEFAULT = build();

	private static DecoderTables build() {
		// Class 0 (other) also takes the non-ASCII chars that are not word chars.
		DecoderTables t = new DecoderTables(new String[] {"<", ">", "/", "!", "?", "-", "=", "\"", "'", "&", ";",
				"#", " \t\n\r\f", "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz:."}, 'a', 7,
				new int[] {
					32, 1, 0,   // r0 '>', back to content
					32, 9, 0,   // r1 "/>"
					0, 2, 0,    // r2 "<!"
					0, 3, 0,    // r3 "<?"
					32, 4, 2,   // r4 "</", into the tag
					32, 5, 2,   // r5 '<'
					0, 6, 0,    // r6 text
					32, 7, 2,   // r7 quoted value
					32, 8, 5,   // r8 '=', on to the value
					32, 10, 2,  // r9 unquoted value
					0, 11, 0,   // r10 name
					32, 12, 2,  // r11 raw text and "</"
					0, 16, 0,   // r12 entity
					0, 18, 0,   // r13 whitespace
					32, 83, 6,  // r14 "<!--", into the comment
					32, 84, 0,  // r15 comment and "-->"
					2, 0, 0,    // r16 skipped
					34, 0, 2,   // r17 skipped, back in the tag
					32, 11, 2   // r18 name, back in the tag
				});
		final int stop = DecoderTables.STOP;

		// Set 0, content. 0: start
		t.state(0, 7, stop);
		t.on(0, 0, "<", 1);
		t.on(0, 0, "&", 4);
		t.on(0, 0, " ", 6);
		// 1: '<'
		t.state(0, stop, 5);
		t.on(0, 1, "/", DecoderTables.end(4));
		t.on(0, 1, "?", DecoderTables.end(3));
		t.on(0, 1, "!", 2);
		// 2: "<!"; 3: "<!-"
		t.state(0, stop, 2);
		t.on(0, 2, "-", 3);
		t.state(0, stop, 2);
		t.on(0, 3, "-", DecoderTables.end(14));
		// 4: '&'; 5: entity name
		for (int row = 4; row <= 5; row++) {
			t.state(0, stop, 12);
			t.on(0, row, "a#", 5);
			t.on(0, row, ";", DecoderTables.end(12));
		}
		// 6: whitespace
		t.state(0, stop, 13);
		t.on(0, 6, " ", 6);
		// 7: text
		t.state(0, 7, 6);
		t.on(0, 7, "<& ", stop);

		// Set 1, raw text. 0, 1: text; 2: '<'
		t.state(1, 1, stop);
		t.on(1, 0, "<", 2);
		t.state(1, 1, stop);
		t.on(1, 1, "<", 2);
		t.state(1, 1, stop);
		t.on(1, 2, "<", 2);
		t.on(1, 2, "/", DecoderTables.end(11));

		// Set 2, inside a tag. 0: start
		t.state(2, 6, stop);
		t.on(2, 0, " ", 1);
		t.on(2, 0, "a-", 2);
		t.on(2, 0, ">", DecoderTables.end(0));
		t.on(2, 0, "/", 3);
		t.on(2, 0, "=", DecoderTables.end(8));
		t.on(2, 0, "\"", 4);
		t.on(2, 0, "'", 5);
		// 1: whitespace
		t.state(2, stop, 16);
		t.on(2, 1, " ", 1);
		// 2: name
		t.state(2, stop, 10);
		t.on(2, 2, "a-", 2);
		// 3: '/'
		t.state(2, stop, 16);
		t.on(2, 3, ">", DecoderTables.end(1));
		// 4, 5: quoted value
		t.state(2, 4, stop);
		t.on(2, 4, "\"", DecoderTables.end(7));
		t.state(2, 5, stop);
		t.on(2, 5, "'", DecoderTables.end(7));
		// 6: anything else
		t.state(2, 6, 16);
		t.on(2, 6, " a->/=\"'", stop);

		// Set 3, after an unknown attribute name. 0: start
		t.state(3, 8, stop);
		t.on(3, 0, " ", 1);
		t.on(3, 0, "=", 2);
		t.on(3, 0, ">", DecoderTables.end(0));
		t.on(3, 0, "/", 3);
		t.on(3, 0, "a-", 4);
		// 1: whitespace
		t.state(3, stop, 16);
		t.on(3, 1, " ", 1);
		// 2: '=' and the value after it
		t.state(3, 7, 17);
		t.on(3, 2, " ", 2);
		t.on(3, 2, "\"", 5);
		t.on(3, 2, "'", 6);
		t.on(3, 2, ">", stop);
		// 3: '/'
		t.state(3, stop, 16);
		t.on(3, 3, ">", DecoderTables.end(1));
		// 4: the next attribute name
		t.state(3, stop, 18);
		t.on(3, 4, "a-", 4);
		// 5, 6: quoted value
		t.state(3, 5, stop);
		t.on(3, 5, "\"", DecoderTables.end(17));
		t.state(3, 6, stop);
		t.on(3, 6, "'", DecoderTables.end(17));
		// 7: unquoted value
		t.state(3, 7, 17);
		t.on(3, 7, " >", stop);
		// 8: anything else
		t.state(3, 8, 16);
		t.on(3, 8, " =>/a-", stop);

		// Set 4, skip to '>'
		t.state(4, 1, stop);
		t.on(4, 0, ">", DecoderTables.end(0));
		t.state(4, 1, 16);
		t.on(4, 1, ">", stop);

		// Set 5, the value after '='. 0: start
		t.state(5, 4, stop);
		t.on(5, 0, " ", 1);
		t.on(5, 0, "\"", 2);
		t.on(5, 0, "'", 3);
		t.on(5, 0, ">", DecoderTables.end(0));
		// 1: whitespace
		t.state(5, stop, 16);
		t.on(5, 1, " ", 1);
		// 2, 3: quoted value
		t.state(5, 2, stop);
		t.on(5, 2, "\"", DecoderTables.end(7));
		t.state(5, 3, stop);
		t.on(5, 3, "'", DecoderTables.end(7));
		// 4: unquoted value
		t.state(5, 4, 9);
		t.on(5, 4, " >", stop);

		// Set 6, comment. 0: text; 1: '-'; 2: "--"
		t.state(6, 0, stop);
		t.on(6, 0, "-", 1);
		t.state(6, 0, stop);
		t.on(6, 1, "-", 2);
		t.state(6, 0, stop);
		t.on(6, 2, "-", 2);
		t.on(6, 2, ">", DecoderTables.end(15));
		return t;
	}
}
