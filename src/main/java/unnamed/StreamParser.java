/*
 * Turns a tokenizer's entities into an event sequence: two opening tokens, one event per entity,
 * then two closing tokens. Entity text sits in TextBuffers, with each character XORed with a
 * running key. decodeChar finds the key for a position from cached position and key pairs, and the
 * other helpers step that key forward one character at a time. nextEvent advances the state, while
 * lastEvent, nextToken and getChars report on it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class StreamParser extends AbstractParser {

	/**
	 * Padding for tab expansion; at most eight are copied per tab.
	 */
	private static char[] blanks = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
	/**
	 * A one-element out array that tryGetCode fills and lastEvent reads again.
	 */
	private int[] codes = { 0 };
	/**
	 * Lets decodeChar restart the key when a buffer has no usable cached position.
	 */
	private final int seed;
	private int state;
	private int offset;
	private int lastStatus;
	private final TextBuffer outBuffer = new TextBuffer();
	private final TextBuffer inBuffer = new TextBuffer();
	private final TextBuffer tempBuffer = new TextBuffer();
	private OpcodeSimulator callback;

	public StreamParser(DictionaryReader dict) {
		this.source = new Tokenizer(dict, this.maskSeed);
		this.source.setTables(TokenSource.DEFAULT);
		this.seed = this.maskSeed;
	}

	/**
	 * Position 0 starts at the first opening token. Any other position resumes in the entity
	 * state, and in legacy mode it also consumes one event at once.
	 */
	public boolean readAt(int pos, boolean legacy, OpcodeSimulator callback) {
		this.callback = callback;
		if (pos == 0) {
			this.state = 0;
			this.lastStatus = 1;
		} else {
			this.state = 5;
			this.lastStatus = 1;
		}
		this.source.setPosition(pos);
		if ((legacy) && (pos != 0))
			nextEvent();
		return true;
	}

	public void render(int startLine, int totalLines, OpcodeSimulator callback, LocalStack indices, HistoryStack adjust) {
		readAt(startLine, false, callback);
	}

	public int getLength() {
		return this.source.currentOffset();
	}

	/**
	 * States 0 and 1 emit the two opening tokens, 5, 2, 6 and 8 read the next entity, 3 and 4 emit
	 * the two closing tokens, and 9 is final. Returns the event of the state just entered.
	 */
	public int nextEvent() {
		boolean processing = true;
		int[] entityBuf = { 0 };
		while (processing) {
			processing = false;
			switch (this.state) {
			case 0:
				this.state = 1;
				return lastEvent();
			case 1:
				this.state = 2;
				return lastEvent();
			case 5:
			case 2:
			case 6:
			case 8:
				this.state = 5;
				// Status 0 means an entity was read, and 2 or 3 lead to closing. Status 1 moves on
				// one position and reads again, as does an entity without a code.
				this.lastStatus = this.source.readToken(entityBuf, 30);
				switch (this.lastStatus) {
				case 0:
					boolean handled = this.source.tryGetCode(entityBuf[0], this.codes);
					if (!handled) {
						processing = true;
						break;
					} else {
						switch (this.codes[0]) {
						case 13:
							// A one-character entity only adds 1 to offset and stays in state 5,
							// giving event 3. Longer text loses its last character here, and state
							// 7 adds that 1 on the next call.
							if (this.source.totalLength() <= 1) {
								this.offset += 1;
								break;
							}
							this.state = 7;
							fillBuffer();
							this.outBuffer
									.slice(this.outBuffer, 0, this.outBuffer.length
											- 1);
							this.offset += this.outBuffer.length;
							break;
						case 17:
							fillBuffer();
							this.offset += this.outBuffer.length;
							break;
						case 15:
							// Reports the self-closed token of state 6 and restarts the character
							// count.
							this.state = 6;
							this.offset = 0;
							break;
						case 14:
							this.state = 7;
							fillBuffer();
							int lineStart = this.offset;
							int lineNo = 0;
							boolean stop = false;
							StreamParser self = this;
							int lineo = 0;
							int idx = 0;
							// The first pass counts tabs so capacity can be reserved: each tab
							// becomes one to eight blanks, at most seven characters more than the
							// tab.
							int max = self.outBuffer.length;
							while ((idx < max) && (!stop))
								if ((lineo = indexOfTab(self.outBuffer, '\t', idx, -1)) == -1)
									stop = true;
								else {
									lineNo++;
									idx = lineo + 1;
								}
							self.inBuffer.copyFrom(self.outBuffer);
							int newLength = self.outBuffer.length + 7 * lineNo;
							this.outBuffer.clear();
							this.outBuffer.ensureCapacity(newLength);
							int lastTab = -1;
							idx = 0;
							stop = false;
							while ((idx < self.inBuffer.length) && (!stop)) {
								if ((lineo = indexOfTab(self.inBuffer,
										'\t', idx, -1)) == -1)
									stop = true;
								else {
									lastTab = lineo;
									self.tempBuffer.slice(self.inBuffer,
											idx, lineo - idx);
									self.appendChars(self.outBuffer,
											self.decodeChars(self.tempBuffer,
													0, self.tempBuffer.length));
									// Tab stops fall every eight characters, counted from the
									// running offset: starting from 0 with "abc" before the tab,
									// lineStart goes to 3, five blanks are added, and lineStart
									// becomes 8.
									lineStart += lineo - idx;
									int inserts = 8 - (lineStart & 0x7);
									lineStart += inserts;

									self.appendChars(self.outBuffer,
											blanks, inserts);
									idx = lineo + 1;
								}
							}
							self.tempBuffer.slice(self.inBuffer, lastTab + 1,
									self.inBuffer.length - (lastTab + 1));
							self.appendChars(self.outBuffer,
									self.decodeChars(self.tempBuffer, 0,
											self.tempBuffer.length));

							// As with code 13, the last character is dropped; if nothing remains,
							// state 8 reports event 3 and counts one character.
							this.outBuffer.slice(this.outBuffer, 0,
									this.outBuffer.length - 1);
							if (this.outBuffer.length == 0) {
								this.state = 8;
								this.offset += 1;
							} else {
								this.offset += this.outBuffer.length;
							}
							break;
						}
					}
					if (this.source.currentSegment != null) {
						// refresh the decode state cached at the segment's end
						decodeChar(
								this.source.currentSegment.target,
								this.source.start,
								this.source.currentSegment.target.endPos);
					}
					return lastEvent();
				case 2:
				case 3:
					this.state = 3;
					break;
				case 1:
					this.source.setPosition(this.source.currentOffset() + 1);
					processing = true;
					break;
				}
				if (!processing)
					return lastEvent();
				break;
			case 3:
				this.state = 4;
				return lastEvent();
			case 4:
				this.state = 9;
				return lastEvent();
			case 7:
				this.state = 8;
				this.offset += 1;
				return lastEvent();
			case 9:
				return lastEvent();
			}
		}
		return 0;
	}

	/**
	 * Gives 2 for the opening, closing and margin states, 1 for state 7 and 3 for state 8. In
	 * state 5 the event comes from the last entity code, and any unmatched case gives 0.
	 */
	public int lastEvent() {
		int event = 0;
		switch (this.state) {
		case 6:
		case 1:
		case 2:
		case 3:
		case 4:
			event = 2;
			break;
		case 8:
			event = 3;
			break;
		case 7:
			event = 1;
			break;
		case 0:
		case 9:
			break;
		case 5:
			switch (this.lastStatus) {
			case 0:
				switch (this.codes[0]) {
				case 15:
					event = 2;
					break;
				case 14:
				case 13:
					event = 3;
					break;
				case 17:
					event = 1;
					break;
				}

				break;
			case 1:
			case 2:
			case 3:
			}
		}

		return event;
	}

	public char[] getChars() {
		return decodeChars(this.outBuffer, 0, this.outBuffer.length);
	}

	/**
	 * Tags 1 and 2 open in states 1 and 2 and close in reverse order in states 3 and 4, so they
	 * nest; state 6 gives self-closed tag 32.
	 */
	public short nextToken(boolean[] isClose, boolean[] isSelfClosed) {
		switch (this.state) {
		case 1:
			isClose[0] = false;
			isSelfClosed[0] = false;
			return 1;
		case 2:
			isClose[0] = false;
			isSelfClosed[0] = false;
			return 2;
		case 3:
			isClose[0] = true;
			isSelfClosed[0] = false;
			return 2;
		case 4:
			isClose[0] = true;
			isSelfClosed[0] = false;
			return 1;
		case 6:
			isClose[0] = false;
			isSelfClosed[0] = true;
			return 32;
		}
		return 0;
	}

	public OpcodeSimulator getStyle() {
		return this.callback;
	}

	/**
	 * A single segment is copied as is; several are joined after reserving their total length.
	 */
	private void fillBuffer() {
		int count = this.source.segments.size();
		if (count == 1) {
			this.outBuffer.copyFrom(this.source.getSegment(0));
		} else {
			int len = this.source.totalLength();
			this.outBuffer.clear();
			this.outBuffer.ensureCapacity(len);
			this.source.appendSegments(this.outBuffer);
		}
	}

	public TagStack getStack() {
		return new TagStack();
	}

	/**
	 * Writes 16 bytes: the constant 12, the tokenizer offset, the state and the character offset.
	 */
	public byte[] readBytes() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(16);
		DataOutputStream os = new DataOutputStream(baos);
		os.writeInt(12);
		os.writeInt(this.source.currentOffset());
		os.writeInt(this.state);
		os.writeInt(this.offset);
		return baos.toByteArray();
	}

	/**
	 * Only an 8-byte array is accepted, read as the state and then the offset.
	 */
	public void writeBytes(byte[] b) throws IOException {
		if (b.length != 8) {
			throw new IOException("wrong parser state data");
		}
		ByteReader r = new ByteReader(b, true);
		this.state = r.readInt();
		this.offset = r.readInt();
	}

	/**
	 * Starts from startPos or endPos, whichever is cached at or before the position, or else from
	 * before the first character with a key taken from seed. It then steps the key once per
	 * character, so a cache at 10 and a request for 13 take three steps. The key is saved in
	 * startPos and ds, which keeps sequential calls cheap.
	 */
	private char decodeChar(TextBuffer b, int n, DecodeState ds) {
		int i = 0;
		int k = 0;
		int m = 0;
		int idx = b.start + n;
		if ((b.startPos.position >= 0) && (b.startPos.position - b.baseOffset <= idx)) {
			m = b.startPos.position - b.baseOffset;
			k = b.startPos.key;
		} else if ((b.endPos.position >= 0) && (b.endPos.position - b.baseOffset <= idx)) {
			m = b.endPos.position - b.baseOffset;
			k = b.endPos.key;
		} else {
			m = -1 - b.baseOffset;
			k = this.seed ^ 0x57F6B871;
		}
		for (i = m; i < idx; i++) {
			k = (k + 1864677002) * -701744411;
		}
		if (ds != null) {
			ds.position = (idx + b.baseOffset);
			ds.key = k;
		}
		b.startPos.position = (idx + b.baseOffset);
		b.startPos.key = k;

		// A negative index returns a blank, but the key is already saved for callers that only
		// need it.
		if (idx < 0)
			return ' ';
		return (char) (b.data[idx] ^ k);
	}

	/**
	 * Only the first character goes through the cache; the rest step the key inline.
	 */
	private char[] decodeChars(TextBuffer b, int offset, int totalChars) {
		int i = 0;
		int idx = 0;
		int k = 0;
		if (totalChars <= 0)
			return new char[0];
		char[] result = new char[totalChars];
		DecodeState ds = new DecodeState();
		idx = b.start;
		result[0] = decodeChar(b, 0, ds);
		k = ds.key;
		for (i = 1; i < totalChars; i++) {
			idx++;
			k = (k + 1864677002) * -701744411;
			result[i] = (char) (b.data[idx] ^ k);
		}
		return result;
	}

	/**
	 * Continues the key from the last stored character and writes past the end, so capacity must
	 * already be reserved.
	 */
	private void appendChars(TextBuffer b, char[] chars) {
		DecodeState ds = new DecodeState();
		decodeChar(b, b.length - 1, ds);
		int k = ds.key;
		int totalChars = chars.length;
		for (int i = 0; i < totalChars; i++) {
			k = (k + 1864677002) * -701744411;
			int idx = b.start + b.length + i;
			b.data[idx] = ((short) (chars[i] ^ k));
		}
		b.length += totalChars;
	}

	// appends only the first totalChars characters of chars
	private void appendChars(TextBuffer b, char[] chars, int totalChars) {
		DecodeState ds = new DecodeState();
		decodeChar(b, b.length - 1, ds);
		int k = ds.key;
		for (int i = 0; i < totalChars; i++) {
			k = (k + 1864677002) * -701744411;
			int idx = b.start + b.length + i;
			b.data[idx] = ((short) (chars[i] ^ k));
		}
		b.length += totalChars;
	}

	/**
	 * Returns the first tab at or after from, relative to the buffer start, or -1; a to of -1
	 * scans to the end.
	 */
	private int indexOfTab(TextBuffer b, char ch, int from, int to) {
		int idx = 0;
		if (to == -1)
			to = b.length;
		DecodeState ds = new DecodeState();
		decodeChar(b, from - 1, ds);
		int k = ds.key;
		idx = from + b.start;
		int max = to + b.start;
		int result = -1;
		while (idx < max) {
			k = (k + 1864677002) * -701744411;
			if (9 == (char) (b.data[idx] ^ k)) {
				result = idx - b.start;
				return result;
			}
			idx++;
		}
		return result;
	}
}
