package unnamed;

/**
 * The class of a char, as CharClass2 gives it: a lone char of type 4 is left out of a search.
 */
final class CharType {

	static int getType(char ch) {
		return CharClass2.classify(ch);
	}
}
