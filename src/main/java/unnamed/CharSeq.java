/*
 * Holds one or two characters with a count; the two-character constructor ignores its int and sets
 * count to 1.
 */
package unnamed;

public final class CharSeq {

	public int count;
	public char[] chars;

	public CharSeq(int x, char char1, char char2) {
		this.chars = new char[2];
		this.chars[0] = char1;
		this.chars[1] = char2;
		this.count = 1;
	}

	public CharSeq(int count, char ch) {
		this.chars = new char[1];
		this.chars[0] = ch;
		this.count = count;
	}

}
