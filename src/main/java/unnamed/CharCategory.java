/*
 * Sorts a char into the classes the class comment lists; classify tests letters on the base letter
 * from CharClass.mapping and the other classes on the raw char, so the order of its checks decides
 * overlaps.
 */
package unnamed;

/**
 * Classes of chars: 1 consonant, 2 vowel (Latin letters, accented ones by their base letter),
 * 3 whitespace, 4 punctuation, symbol or invisible mark, 0 any other (digits, other scripts).
 */
final class CharCategory {

	/**
	 * Returns the value of a hexadecimal digit, or -1.
	 */
	static int hexDigit(char ch) {
		if (ch >= '0' && ch <= '9') {
			return ch - '0';
		}
		// Example: 'c' gives 'c' - 'a' + 10 = 12.
		if (ch >= 'a' && ch <= 'f') {
			return ch - 'a' + 10;
		}
		if (ch >= 'A' && ch <= 'F') {
			return ch - 'A' + 10;
		}
		return -1;
	}

	static byte classify(char ch) {
		char base = CharClass.mapping(ch);
		// Accented letters fold first, so 'É' maps to 'e' and counts as a vowel.
		if ("aeiouy\u00e6\u0153".indexOf(base) >= 0) {
			return 2;
		}
		if (base >= 'a' && base <= 'z' || base == '\u00df' || base == '\u00f0' || base == '\u00fe') {
			return 1;
		}
		// Letters have already returned, so control chars, U+007F to NBSP and the listed spaces
		// fall here.
		if (ch <= ' ' || ch >= '\u007f' && ch <= '\u00a0' || ch == '\u1680' || ch >= '\u2000' && ch <= '\u200a'
				|| ch == '\u2028' || ch == '\u2029' || ch == '\u202f' || ch == '\u205f' || ch == '\u3000') {
			return 3;
		}
		// The broad ASCII test is safe only after the letter checks; digits, superscripts and
		// fractions stay class 0.
		if (ch < '\u007f' && (ch < '0' || ch > '9')
				|| ch >= '\u00a1' && ch <= '\u00bf' && ch != '\u00aa' && ch != '\u00b5' && ch != '\u00ba'
						&& ch != '\u00b2' && ch != '\u00b3' && ch != '\u00b9' && (ch < '\u00bc' || ch > '\u00be')
				|| ch == '\u00d7' || ch == '\u00f7'
				|| ch >= '\u200b' && ch <= '\u206f'
				|| ch >= '\u20a0' && ch <= '\u20cf' || ch >= '\u2190' && ch <= '\u2bff'
				|| ch >= '\u2e00' && ch <= '\u2e7f' || ch >= '\u3001' && ch <= '\u3003' || ch >= '\u3008' && ch <= '\u3020'
				|| ch == '\u30fb' || ch >= '\ufe10' && ch <= '\ufe1f' || ch >= '\ufe30' && ch <= '\ufe6f' || ch == '\ufeff'
				|| ch >= '\uff01' && ch <= '\uff0f' || ch >= '\uff1a' && ch <= '\uff20'
				|| ch >= '\uff3b' && ch <= '\uff40' || ch >= '\uff5b' && ch <= '\uff65') {
			return 4;
		}
		return 0;
	}
}
