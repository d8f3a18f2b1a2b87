/*
 * Holds one match's start position and length, with a boolean flag.
 */
package unnamed;

final class MatchResult {

	public boolean dirty;

	/** 匹配文本的起始位置 */
	public int position;

	/** 匹配文本的长度 */
	public int length;

	/**
	 * Ignores owner; fields keep their default zero and false values.
	 */
	MatchResult(WordSearcher owner) {
	}

}
