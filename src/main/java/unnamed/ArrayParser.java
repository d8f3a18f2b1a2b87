package unnamed;

/**
 * The named character entities of XHTML 1.0 and the keywords of attribute values.
 * An entity's code is its position (from 1) in code point order, so code 165 is zwnj; 0 is none.
 * Names come to findEntity and matchEntity in pieces, one for each record a name spans: the
 * state array carries what was read, and true means no name can match any more.
 */
final class ArrayParser {
	// The entity chars, in code point order: code c stands for CHARS[c - 1].
	private static final char[] CHARS = {
		'"', '&', '\'', '<', '>', '\u00a0', '\u00a1', '\u00a2', '\u00a3', '\u00a4',
		'\u00a5', '\u00a6', '\u00a7', '\u00a8', '\u00a9', '\u00aa', '\u00ab', '\u00ac', '\u00ad', '\u00ae',
		'\u00af', '\u00b0', '\u00b1', '\u00b2', '\u00b3', '\u00b4', '\u00b5', '\u00b6', '\u00b7', '\u00b8',
		'\u00b9', '\u00ba', '\u00bb', '\u00bc', '\u00bd', '\u00be', '\u00bf', '\u00c0', '\u00c1', '\u00c2',
		'\u00c3', '\u00c4', '\u00c5', '\u00c6', '\u00c7', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00cc',
		'\u00cd', '\u00ce', '\u00cf', '\u00d0', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d5', '\u00d6',
		'\u00d7', '\u00d8', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00dd', '\u00de', '\u00df', '\u00e0',
		'\u00e1', '\u00e2', '\u00e3', '\u00e4', '\u00e5', '\u00e6', '\u00e7', '\u00e8', '\u00e9', '\u00ea',
		'\u00eb', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '\u00f0', '\u00f1', '\u00f2', '\u00f3', '\u00f4',
		'\u00f5', '\u00f6', '\u00f7', '\u00f8', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '\u00fd', '\u00fe',
		'\u00ff', '\u0152', '\u0153', '\u0160', '\u0161', '\u0178', '\u0192', '\u02c6', '\u02dc', '\u0391',
		'\u0392', '\u0393', '\u0394', '\u0395', '\u0396', '\u0397', '\u0398', '\u0399', '\u039a', '\u039b',
		'\u039c', '\u039d', '\u039e', '\u039f', '\u03a0', '\u03a1', '\u03a3', '\u03a4', '\u03a5', '\u03a6',
		'\u03a7', '\u03a8', '\u03a9', '\u03b1', '\u03b2', '\u03b3', '\u03b4', '\u03b5', '\u03b6', '\u03b7',
		'\u03b8', '\u03b9', '\u03ba', '\u03bb', '\u03bc', '\u03bd', '\u03be', '\u03bf', '\u03c0', '\u03c1',
		'\u03c2', '\u03c3', '\u03c4', '\u03c5', '\u03c6', '\u03c7', '\u03c8', '\u03c9', '\u03d1', '\u03d2',
		'\u03d6', '\u2002', '\u2003', '\u2009', '\u200c', '\u200d', '\u200e', '\u200f', '\u2013', '\u2014',
		'\u2018', '\u2019', '\u201a', '\u201c', '\u201d', '\u201e', '\u2020', '\u2021', '\u2022', '\u2026',
		'\u2030', '\u2032', '\u2033', '\u2039', '\u203a', '\u203e', '\u2044', '\u20ac', '\u2111', '\u2118',
		'\u211c', '\u2122', '\u2135', '\u2190', '\u2191', '\u2192', '\u2193', '\u2194', '\u21b5', '\u21d0',
		'\u21d1', '\u21d2', '\u21d3', '\u21d4', '\u2200', '\u2202', '\u2203', '\u2205', '\u2207', '\u2208',
		'\u2209', '\u220b', '\u220f', '\u2211', '\u2212', '\u2217', '\u221a', '\u221d', '\u221e', '\u2220',
		'\u2227', '\u2228', '\u2229', '\u222a', '\u222b', '\u2234', '\u223c', '\u2245', '\u2248', '\u2260',
		'\u2261', '\u2264', '\u2265', '\u2282', '\u2283', '\u2284', '\u2286', '\u2287', '\u2295', '\u2297',
		'\u22a5', '\u22c5', '\u2308', '\u2309', '\u230a', '\u230b', '\u2329', '\u232a', '\u25ca', '\u2660',
		'\u2663', '\u2665', '\u2666'
	};

	// The entity names, in the order of CHARS.
	private static final String NAMES =
			"quot amp apos lt gt nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not "
			+ "shy reg macr deg plusmn sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 "
			+ "frac12 frac34 iquest Agrave Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute "
			+ "Ecirc Euml Igrave Iacute Icirc Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times "
			+ "Oslash Ugrave Uacute Ucirc Uuml Yacute THORN szlig agrave aacute acirc atilde auml aring "
			+ "aelig ccedil egrave eacute ecirc euml igrave iacute icirc iuml eth ntilde ograve oacute "
			+ "ocirc otilde ouml divide oslash ugrave uacute ucirc uuml yacute thorn yuml OElig oelig "
			+ "Scaron scaron Yuml fnof circ tilde Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota "
			+ "Kappa Lambda Mu Nu Xi Omicron Pi Rho Sigma Tau Upsilon Phi Chi Psi Omega alpha beta gamma "
			+ "delta epsilon zeta eta theta iota kappa lambda mu nu xi omicron pi rho sigmaf sigma tau "
			+ "upsilon phi chi psi omega thetasym upsih piv ensp emsp thinsp zwnj zwj lrm rlm ndash "
			+ "mdash lsquo rsquo sbquo ldquo rdquo bdquo dagger Dagger bull hellip permil prime Prime "
			+ "lsaquo rsaquo oline frasl euro image weierp real trade alefsym larr uarr rarr darr harr "
			+ "crarr lArr uArr rArr dArr hArr forall part exist empty nabla isin notin ni prod sum minus "
			+ "lowast radic prop infin ang and or cap cup int there4 sim cong asymp ne equiv le ge sub "
			+ "sup nsub sube supe oplus otimes perp sdot lceil rceil lfloor rfloor lang rang loz spades "
			+ "clubs hearts diams";

	/**
	 * The entities by name, in name order: each row holds the code, then the chars of the name.
	 */
	static final short[][] table = new short[CHARS.length][];

	// The keywords of attribute values; a keyword's position is its id: 1-16 colours, 17-20
	// alignment, 23-29 vertical alignment, 46 a list bullet.
	private static final String[] KEYWORDS = new String[47];

	static {
		int from = 0;
		for (int code = 1; code <= CHARS.length; code++) {
			int to = NAMES.indexOf(' ', from);
			String name = to < 0 ? NAMES.substring(from) : NAMES.substring(from, to);
			from = to + 1;
			short[] row = new short[name.length() + 1];
			row[0] = (short) code;
			for (int i = 0; i < name.length(); i++) {
				row[i + 1] = (short) name.charAt(i);
			}
			// insertion in name order
			int r = code - 1;
			while (r > 0 && compare(table[r - 1], row) > 0) {
				table[r] = table[r - 1];
				r--;
			}
			table[r] = row;
		}
		String[] colours = {"black", "silver", "gray", "white", "maroon", "red", "purple", "fuchsia",
				"green", "lime", "olive", "yellow", "navy", "blue", "teal", "aqua"};
		System.arraycopy(colours, 0, KEYWORDS, 1, 16);
		String[] aligns = {"left", "center", "right", "justify"};
		System.arraycopy(aligns, 0, KEYWORDS, 17, 4);
		String[] valigns = {"top", "middle", "bottom", "baseline", "absmiddle", "absbottom", "texttop"};
		System.arraycopy(valigns, 0, KEYWORDS, 23, 7);
		KEYWORDS[46] = "circle";
	}

	private static int compare(short[] a, short[] b) {
		for (int i = 1; i < a.length && i < b.length; i++) {
			if (a[i] != b[i]) {
				return a[i] - b[i];
			}
		}
		return a.length - b.length;
	}

	/**
	 * Reads a piece of an entity name (case-sensitive); code[0] gets the code of the name read so
	 * far, or 0. st[0] starts as the count of rows to search.
	 */
	static boolean findEntity(CharSlice piece, short[][] rows, int[] st, short[] code) {
		return match(piece, rows, null, st, code);
	}

	/**
	 * Reads a piece of a tag or attribute name (case-insensitive); code[0] gets its id in the
	 * names, or 0. st[0] starts as the count of ids to search.
	 */
	static boolean matchEntity(CharSlice piece, String[] names, int[] st, short[] code) {
		return match(piece, null, names, st, code);
	}

	/**
	 * st[0] packs the count of rows to search (bits 0-8), the row matched so far plus 1 (bits
	 * 9-17) and the count of chars read (from bit 18). Each char moves to the first row from the
	 * current one whose name starts with the chars read.
	 */
	private static boolean match(CharSlice piece, short[][] rows, String[] names, int[] st, short[] code) {
		int bound = Math.min(st[0] & 0x1FF, rows != null ? rows.length : names.length);
		int row = (st[0] >> 9 & 0x1FF) - 1;
		int len = st[0] >>> 18;
		code[0] = 0;
		for (int i = 0; i < piece.length; i++) {
			char ch = piece.charAt(i);
			if (names != null && ch >= 'A' && ch <= 'Z') {
				ch += 32;
			}
			int r = Math.max(row, 0);
			while (r < bound && (nameChar(rows, names, r, len) != ch || len > 0 && !samePrefix(rows, names, r, row, len))) {
				r++;
			}
			if (r == bound) {
				st[0] = 0;
				return true;
			}
			row = r;
			len++;
		}
		st[0] = bound | (row + 1) << 9 | len << 18;
		for (int r = Math.max(row, 0); r < bound && len > 0; r++) {
			if (nameChar(rows, names, r, len) < 0 && nameChar(rows, names, r, len - 1) >= 0 && samePrefix(rows, names, r, row, len)) {
				code[0] = rows != null ? rows[r][0] : (short) r;
				break;
			}
		}
		return false;
	}

	// The char at pos of the name of row r, or -1 past its end.
	private static int nameChar(short[][] rows, String[] names, int r, int pos) {
		if (rows != null) {
			return pos + 1 < rows[r].length ? rows[r][pos + 1] : -1;
		}
		return names[r] != null && pos < names[r].length() ? names[r].charAt(pos) : -1;
	}

	private static boolean samePrefix(short[][] rows, String[] names, int r, int other, int len) {
		for (int pos = 0; pos < len; pos++) {
			if (nameChar(rows, names, r, pos) != nameChar(rows, names, other, pos)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The char of an entity code.
	 */
	static char toChar(int code) {
		return CHARS[code - 1];
	}

	/**
	 * The code of the entity for a char, or 0.
	 */
	static int lookupCode(int ch) {
		int low = 0;
		int high = CHARS.length - 1;
		while (low <= high) {
			int mid = (low + high) >> 1;
			if (CHARS[mid] < ch) {
				low = mid + 1;
			} else if (CHARS[mid] > ch) {
				high = mid - 1;
			} else {
				return mid + 1;
			}
		}
		return 0;
	}

	/**
	 * The id of an attribute value keyword (case-insensitive) in out[0]; false if the value is none.
	 */
	static boolean parseIndex(CharSlice value, short[] out) {
		String word = value.toString().toLowerCase();
		for (int id = 1; id < KEYWORDS.length; id++) {
			if (word.equals(KEYWORDS[id])) {
				out[0] = (short) id;
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the entities of a text (a book title) by their chars: named ones and "&#n;" or
	 * "&#xh;" references. Anything else stays as it is.
	 */
	static String normalize(String text) {
		StringBuffer out = new StringBuffer(text.length());
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			int end = text.indexOf(';', i);
			if (ch == '&' && end > i + 1 && end - i <= 10) {
				String name = text.substring(i + 1, end);
				int value = 0;
				if (name.charAt(0) == '#') {
					try {
						if (name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')) {
							value = Integer.parseInt(name.substring(2), 16);
						} else {
							value = Integer.parseInt(name.substring(1));
						}
					} catch (NumberFormatException e) {
						value = 0;
					}
					if (value < 160) {
						value = Charset.toUnicode(value);
					}
				} else {
					short[] code = {0};
					findEntity(new CharSlice(name), table, new int[] {table.length}, code);
					if (code[0] != 0) {
						value = toChar(code[0]);
					}
				}
				if (value > 0 && value < 0x10000) {
					out.append((char) value);
					i = end + 1;
					continue;
				}
			}
			out.append(ch);
			i++;
		}
		return out.toString();
	}
}
