package unnamed;

/**
 * Turns bytes into text in a book's code page (1252, 65001 UTF-8, 65002 UTF-16BE) and back, and
 * knows a few properties of chars. Book text is kept masked in memory; decodeMasked gives a
 * record's chars masked with the key stream the parsers read it with.
 */
final class CharClass {
	// The code page of the open book: the one used for a page this class does not know.
	private static int codePage = 1252;

	// The base letter of each char from U+00C0 to U+00FF, in lower case.
	private static final String LATIN1_BASE =
			"aaaaaa\u00e6ceeeeiiii\u00f0nooooo\u00d7ouuuuy\u00fe\u00df"
			+ "aaaaaa\u00e6ceeeeiiii\u00f0nooooo\u00f7ouuuuy\u00fey";

	// Pairs of first and last char of the combining marks.
	private static final char[] COMBINING = {
		'\u0300', '\u036f', '\u0483', '\u0489', '\u0591', '\u05bd', '\u05bf', '\u05c7', '\u0610', '\u061a',
		'\u064b', '\u065f', '\u0670', '\u0670', '\u06d6', '\u06ed', '\u0900', '\u0903', '\u093a', '\u094f',
		'\u0e31', '\u0e31', '\u0e34', '\u0e3a', '\u0e47', '\u0e4e', '\u1ab0', '\u1aff', '\u1dc0', '\u1dff',
		'\u20d0', '\u20ff', '\u3099', '\u309a', '\ufe20', '\ufe2f'
	};

	// Chars that keep a line break from falling after them, or before them.
	private static final String OPENING = "([{\u00ab\u2018\u201c\u2039\u201a\u201e\u00bf\u00a1"
			+ "\u3008\u300a\u300c\u300e\u3010\u3014\u3016\u301d\uff08\uff3b\uff5b";
	private static final String CLOSING = ")]}\u00bb\u2019\u201d\u203a!?,.:;%\u2026\u2025"
			+ "\u3001\u3002\u3009\u300b\u300d\u300f\u3011\u3015\u3017\u301e\u301f\u30fb\u30fc"
			+ "\uff09\uff3d\uff5d\uff01\uff1f\uff0c\uff0e\uff1a\uff1b";

	/**
	 * Takes the code page of the book that is opened.
	 */
	static void configure(int page) {
		codePage = page;
	}

	/**
	 * Decodes len bytes from off in the code page; a page this class does not know is read in
	 * the book's code page, or as 1252.
	 * UTF-8 gives one char for each sequence, counted as WidthTable counts it: a lead byte takes
	 * as many following bytes as it announces, whatever they are, and any other byte is a char;
	 * a sequence that is broken, cut off or beyond U+FFFF gives U+FFFD.
	 */
	static String decode(byte[] b, int off, int len, int page) {
		if (page != 65001 && page != 65002 && page != 1252) {
			page = codePage;
		}
		int end = off + len;
		StringBuffer text = new StringBuffer(len);
		if (page == 65002) {
			for (int i = off; i + 1 < end; i += 2) {
				text.append((char) ((b[i] & 0xFF) << 8 | b[i + 1] & 0xFF));
			}
		} else if (page == 65001) {
			for (int i = off; i < end;) {
				int lead = b[i++] & 0xFF;
				if ((lead & 0xC0) != 0xC0) {
					text.append((char) lead);
					continue;
				}
				// The count of following bytes: the 1 bits after the first, at most 4.
				int n = 0;
				int bits = lead;
				do {
					n++;
				} while (((bits <<= 1) & 0xC0) != 0x80 && n < 4);
				int value = lead & (0x3F >> n);
				boolean valid = n < 4 && i + n <= end;
				for (int k = 0; k < n; k++, i++) {
					if (i >= end || (b[i] & 0xC0) != 0x80) {
						valid = false;
					} else {
						value = value << 6 | b[i] & 0x3F;
					}
				}
				text.append(valid && value <= 0xFFFF ? (char) value : '\ufffd');
			}
		} else {
			for (int i = off; i < end; i++) {
				text.append((char) Charset.toUnicode(b[i] & 0xFF));
			}
		}
		return text.toString();
	}

	/**
	 * Decodes a record as decode does and masks its chars with the key stream, starting at key
	 * index 0; null if it holds no bytes.
	 */
	static short[] decodeMasked(byte[] b, int off, int len, int page) {
		if (b == null || len <= 0) {
			return null;
		}
		String text = decode(b, off, len, page);
		short[] data = new short[text.length()];
		int key = AbstractParser.maskSeed ^ 0x57f6b871;
		for (int i = 0; i < data.length; i++) {
			key = (key + 1864677002) * -701744411;
			data[i] = (short) (text.charAt(i) ^ key);
		}
		return data;
	}

	/**
	 * Maps index key bytes through the sort table: entry i (4 bytes) ends with the code page
	 * byte of key byte i. reverse maps code page bytes back to key bytes. Bytes the table does
	 * not list stay as they are.
	 */
	static byte[] decodeWithTable(byte[] in, int off, int len, byte[] sortTable, boolean reverse) {
		int count = sortTable.length >> 2;
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++) {
			int b = in[off + i] & 0xFF;
			out[i] = (byte) b;
			if (!reverse) {
				if (b < count) {
					out[i] = sortTable[(b << 2) + 3];
				}
			} else {
				for (int k = 0; k < count; k++) {
					if ((sortTable[(k << 2) + 3] & 0xFF) == b) {
						out[i] = (byte) k;
						break;
					}
				}
			}
		}
		return out;
	}

	/**
	 * Decodes index text through its char table: bytewise each byte indexes the table, otherwise
	 * the text is UTF-16BE and units inside the table are replaced. Without a table the bytes
	 * are read as 1252, or as UTF-16BE.
	 */
	static String decodeWithTable(byte[] in, int off, int len, char[] table, boolean bytewise) {
		if (!bytewise) {
			String text = decodeString(in, off, len);
			if (table == null) {
				return text;
			}
			char[] chars = text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] < table.length) {
					chars[i] = table[chars[i]];
				}
			}
			return new String(chars);
		}
		if (table == null) {
			return decode(in, off, len, 1252);
		}
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			int b = in[off + i] & 0xFF;
			chars[i] = b < table.length ? table[b] : (char) b;
		}
		return new String(chars);
	}

	/**
	 * Decodes len bytes of UTF-16BE.
	 */
	static String decodeString(byte[] b, int off, int len) {
		return decode(b, off, len, 65002);
	}

	/**
	 * Encodes text in code page 1252 (the only one asked for); a char it lacks becomes '?'.
	 */
	static byte[] encode(String text, int page) {
		byte[] out = new byte[text.length()];
		for (int i = 0; i < out.length; i++) {
			char ch = text.charAt(i);
			int b = '?';
			if (ch < 0x80 || ch >= 0xA0 && ch <= 0xFF) {
				b = ch;
			} else {
				for (int k = 0; k < Charset.CP1252.length; k++) {
					if (Charset.CP1252[k] == ch && ch > 0xFF) {
						b = 0x80 + k;
					}
				}
			}
			out[i] = (byte) b;
		}
		return out;
	}

	/**
	 * True if the char collates as another one: mapping gives it.
	 */
	static boolean hasMapping(char ch) {
		return mapping(ch) != ch;
	}

	/**
	 * The char a char collates as: its base letter in lower case for the Latin letters (and the
	 * Latin-1 ones), the char itself for any other.
	 */
	static char mapping(char ch) {
		if (ch >= 'A' && ch <= 'Z') {
			return (char) (ch + 32);
		}
		if (ch >= '\u00c0' && ch <= '\u00ff') {
			return LATIN1_BASE.charAt(ch - 0xC0);
		}
		if (ch == '\u0152') {
			return '\u0153';
		}
		return ch;
	}

	/**
	 * The word to look up in a selection: without the whitespace and punctuation around it.
	 */
	static String normalize(String word) {
		if (word == null) {
			return null;
		}
		int start = 0;
		int end = word.length();
		while (start < end && isSeparator(word.charAt(start))) {
			start++;
		}
		while (end > start && isSeparator(word.charAt(end - 1))) {
			end--;
		}
		return word.substring(start, end);
	}

	/**
	 * The key chars of a word for a UTF-16 index. The index compares keys through its own
	 * collation, so the word's chars are the key; the mode and the table are not needed.
	 */
	static char[] normalize(String word, boolean sortMode, char[] table) {
		return word.toCharArray();
	}

	private static boolean isSeparator(char ch) {
		int type = CharCategory.classify(ch);
		return type == 3 || type == 4;
	}

	static boolean isCombining(char ch) {
		for (int i = 0; i < COMBINING.length; i += 2) {
			if (ch >= COMBINING[i] && ch <= COMBINING[i + 1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True for a letter, digit or mark from 0x80 on; false for every ASCII char, whose class the
	 * scanner tables give themselves.
	 */
	static boolean isWordChar(char ch) {
		return ch >= 0x80 && !isSeparator(ch);
	}

	static boolean isOpeningName(char ch) {
		return ch != 0 && OPENING.indexOf(ch) >= 0;
	}

	static boolean isClosingName(char ch) {
		return ch != 0 && CLOSING.indexOf(ch) >= 0;
	}
}
