package unnamed;

/**
 * A cached point of the key stream that masks text in a TextBuffer: the key at an absolute
 * index (array index plus the buffer's baseOffset). A position of -1 means nothing is cached.
 */
final class DecodeState {

	/** Absolute index of the cached key, or -1 for none. */
	int position = -1;

	/** Key at that index. */
	int key = -1;
}
