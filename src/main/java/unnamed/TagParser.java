/*
 * Turns tokenizer output into tag events. readAt or render first resets the parser and positions
 * the source; then each nextEvent call either emits a queued close or runs scanToken, which
 * collects a tag name and attributes in tokenBuffer or text in charBuffer. The candidate tag is
 * accepted or rejected against the element classes on nameStack, and nameStack and contextStack
 * change only past depthLimit. After each event, callers read the result through lastEvent,
 * nextToken, getChars, getStack and getStyle. Stored characters are XORed with a stepped key
 * stream, and nextChar and readChars undo that on demand.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Streams tag events over a Tokenizer. It keeps a stack of open tag tokens (nameStack) beside a
 * stack of derived styles (contextStack), and queues the close events that a later tag implies so
 * they are emitted before more input is read.
 */
public final class TagParser extends AbstractParser {

	// ── Fields ───────────────────────────────────────────────────────

	private static boolean legacyMode = false;
	private LocalStack nameStack = new LocalStack();
	private HistoryStack contextStack = new HistoryStack();
	/**
	 * Base style copied for a new level when contextStack is empty; when it is null, opened tags
	 * push no style at all.
	 */
	private OpcodeSimulator rootContext;
	/**
	 * Close tokens queued by nextEvent; pendingIndex is the next one to emit, and both are reset
	 * once the queue is drained.
	 */
	private LocalStack pendingQueue = new LocalStack();
	private int pendingIndex = 0;
	/**
	 * Chooses the source mode at the start of scanToken: 1 forces a closing tag read in mode 2, 5
	 * uses mode 1, and any other value uses the source's start mode.
	 */
	private int state;
	/**
	 * Set together with state 1 after operator 12; while it is set, a tag name other than token 49
	 * switches to state 5 instead.
	 */
	private boolean pendingClose = false;
	private boolean moreText = false;
	private static boolean allowNcx = true;
	/**
	 * Events at source offsets up to this value leave nameStack and contextStack unchanged; -1
	 * lets every event change them, and render sets it to its stop position.
	 */
	private int depthLimit;
	private int lastResult;
	/**
	 * Seed for the key stream whenever a buffer has no usable cached key position.
	 */
	private int xorSeed;
	private short lastToken;
	private boolean lastClosing;
	private boolean lastSelfClosing;
	/**
	 * Attributes of the tag being read, each an id with a text slice; cleared when a kept tag's
	 * name is read.
	 */
	private TagStack tokenBuffer = new TagStack();
	private short currentToken;
	private boolean closingTag;
	private boolean selfClosing;

	private final TextBuffer charBuffer = new TextBuffer();
	/**
	 * One-element holders shared with checkEntity: whether a run of entity text is being held
	 * back, and how many held calls are in the run.
	 */
	private boolean[] entityFlags = { false };
	private int[] entityCounts = { 0 };

	// ═════════════════════════════════════════════════════════════════
	//  Construction and record switching
	// ═════════════════════════════════════════════════════════════════

	public TagParser(DictionaryReader reader) {
		// legacyMode is static, so constructing any parser resets it for all of them; in legacy
		// mode tag 44 also needs attribute 60.
		legacyMode = reader.header.mobiVersion < 2;
		source = new Tokenizer(reader, AbstractParser.maskSeed);
		source.setTables(ParserOptions.DEFAULT);
		depthLimit = -1;
		xorSeed = AbstractParser.maskSeed;
	}

	/*
	 * Runs a single scan from the start of the text when the dictionary has not
	 * been checked yet (state 0). The state becomes 2 when the first tag event
	 * carries token 1; the result is whether the state is 2.
	 */
	public static boolean parseAll(DictionaryReader reader) {
		// Type 0 marks an unchecked dictionary; setting it to 1 first means a later call skips the
		// scan unless the type is reset, and only a first tag event with token 1 raises it to 2.
		if (reader.header.getEncodingType() == 0) {
			reader.header.setEncodingType(1);
			AbstractParser text = new TagParser(reader);

			text.readAt(0, false, null);

			boolean done = false;
			do {
				// Events 3, 4 and 7 keep the loop reading; the first tag event ends it whatever
				// its token is.
				switch (text.nextEvent()) {
					case 0:
						done = true;
						break;
					case 1:
					case 5:
						done = true;
						break;
					case 2: {
						boolean[] isClose = { false };
						boolean[] isSelfClosed = { false };
						short token = text.nextToken(isClose, isSelfClosed);
						done = true;
						if (token == 1) {
							reader.header.setEncodingType(2);
						}
						break;
					}
					default:
						break;
				}
			}
			while (!done);
		}
		if (reader.header.getEncodingType() == 2) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean readAt(int position, boolean insideTag, OpcodeSimulator style) {

		// Every stack, queue and buffer is reset so a reused parser starts cleanly at position.
		nameStack.removeAllElements();
		pendingQueue.removeAllElements();
		pendingIndex = 0;
		contextStack.removeAllElements();

		rootContext = style;
		currentToken = 0;
		lastResult = 4;
		charBuffer.clear();
		tokenBuffer.removeAllElements();
		source.clearSegments();
		source.setPosition(position);
		state = 0;
		pendingClose = false;
		depthLimit = -1;

		// Starting past offset 0, levels for tokens 1 and 2 are pushed, each with its own copy of
		// style, so later class checks and closes find enclosing levels.
		if (position != 0) {
			// Two base levels with their styles
			nameStack.pushShort((short) 1);
			nameStack.pushShort((short) 2);
			contextStack.push(new OpcodeSimulator(style));
			contextStack.push(new OpcodeSimulator(style));

			// With insideTag set, the source must first reach a tag boundary; if advanceToTag
			// fails, readAt returns false.
			if (insideTag && !source.advanceToTag()) {
				return false;
			}
			return true;
		}
		return true;
	}

	public final void render(int targetPosition,
			int stopPosition,
			OpcodeSimulator style,
			LocalStack prefixCodes,
			HistoryStack prefixStyles) {

		// Discard any lexer state accumulated from prior navigation
		pendingQueue.removeAllElements();
		pendingIndex = 0;

		rootContext = style;
		currentToken = 0;
		charBuffer.clear();
		tokenBuffer.removeAllElements();
		source.clearSegments();
		depthLimit = stopPosition;
		source.setPosition(targetPosition);
		state = 0;

		// Inject pre-computed tag/style prefix
		nameStack = prefixCodes;
		contextStack = prefixStyles;
	}

	public final int getLength() {
		return source.currentOffset();
	}

	// ═════════════════════════════════════════════════════════════════
	//  Main token loop
	// ═════════════════════════════════════════════════════════════════

	public final int nextEvent() {
		// Drain the pending queue before reading more from the stream
		if (pendingIndex != pendingQueue.size()) {
			// Each queued token comes out as a closing, non-self-closing tag event, popping the
			// stacks past depthLimit the same way a real close tag does.
			lastClosing = true;
			lastToken = pendingQueue.getShort(pendingIndex++);
			lastSelfClosing = false;

			if (pendingIndex == pendingQueue.size()) {
				pendingQueue.removeAllElements();
				pendingIndex = 0;
			}

			if (source.currentOffset() > depthLimit) {
				if (nameStack.size() > 0) {
					nameStack.pop();
				}
				if (contextStack.size() > 0) {
					contextStack.pop();
				}
			}

			lastResult = 2;
			return 2;
		}

		int tagType;

		// After closes are queued at the rejection below, currentToken stays set, so once the
		// queue is drained the same tag is processed here as event 2 without rescanning.
		if (currentToken == 0) {

			source.currentOffset();

			if ((tagType = scanToken()) != 4
					&& source.currentSegment != null) {
				// Decoding the character at source.start stores its key in the segment's endPos,
				// so later decodes in that segment resume from there.
				nextChar(source.currentSegment.target,
						source.start,
						source.currentSegment.target.endPos);
			}

			// An open of tag 44 at or below depthLimit lowers the limit to just under the current
			// offset, so this tag's open is still pushed.
			if (tagType == 2
					&& currentToken == 44) {
				if (source.currentOffset() <= depthLimit) {
					depthLimit = source.currentOffset() - 1;
				}
			}

			/*
			 * A tag 37 whose attribute 111 is "no-ncx-support" is skipped
			 * together with its content up to the matching close of tag 37,
			 * counting nested opens and closes of the same tag.
			 */
			if (allowNcx
					&& tagType == 2
					&& currentToken == 37) {
				String name = tokenBuffer.textOfId((short) 111);
				int depth = 1;

				if (name != null
						&& name.equals("no-ncx-support")) {
					// The skip also stops at end of input; afterwards tagType holds the last scan
					// result, which is handled below like any other.
					while (depth > 0 && tagType != 0) {
						tagType = scanToken();
						if (!closingTag
								&& tagType == 2
								&& currentToken == 37) {
							depth++;
						}

						if (closingTag
								&& tagType == 2
								&& currentToken == 37) {
							depth--;
						}
					}
				}
			}

			// Type 6, returned after operator 84, produces no event of its own; the next event is
			// returned instead.
			if (tagType == 6) {
				return nextEvent();
			}

			if (tagType == 0
					|| tagType == 1
					|| tagType == 3
					|| tagType == 5
					|| tagType == 7
					|| tagType == 6) {
				lastResult = tagType;
				return tagType;
			}

			if (tagType == 4) {
				return 4;
			}

			/*
			 * Disambiguation — decide whether to accept or reject
			 * the candidate tag
			 */

			boolean accept;

			decide: {
				reject: {
					// A closing empty element fails this test and falls through to the rejection.
					if (!closingTag || !CharFlags.isEmptyElement(currentToken)) {

						// A tag carrying attribute 120 is dropped
						for (int i = 0; i < tokenBuffer.size(); i++) {
							if (tokenBuffer.getIdAt(i) == 120) {
								break reject;
							}
						}

						int levelCount = nameStack.size();
						byte candidateLevel = CharFlags.getElementClass(currentToken);

						// Empty elements never open a level; they are accepted only if the top
						// level's class allows theirs, or, on an empty stack, their class is 2.
						if (CharFlags.isEmptyElement(currentToken)) {
							selfClosing = true;

							if ((levelCount != 0
									&& CharFlags.mayContain(peekLevel(),
									candidateLevel))
									|| (levelCount == 0
									&& candidateLevel == 2)) {
								accept = true;
								break decide;
							}
							clearState();
							accept = false;
							break decide;
						}

						// True for a close tag, or for an open tag whose kind closes an open level
						// of the same kind.
						boolean closesOpen = closingTag
								|| CharFlags.closesSameKind(currentToken);

						if (levelCount != 0) {
							/*
							 * Walk down the stack searching for a level that
							 * matches the candidate, either by class or by
							 * token identity, while the levels stay compatible.
							 */
							int depth = 0;
							// Open tags whose class matches by class look for any level of that
							// class; otherwise a level must hold the same token.
							boolean byClass = CharFlags.matchesByClass(candidateLevel)
									&& !closingTag;
							boolean matched;
							boolean compatible;

							do {
								short levelToken = peekToken(depth);
								byte levelFlag = CharFlags.getElementClass(levelToken);
								if (byClass) {
									matched = levelFlag == candidateLevel;
								} else {
									matched = levelToken == currentToken;
								}
								compatible = CharFlags.closesAlong(closesOpen,
										candidateLevel,
										levelFlag);
							} while (!matched
									&& compatible
									&& ++depth < levelCount);

							// Example: with Y on top of X, a close of X stops the walk at depth 1
							// and queues one close for Y; once that is emitted, the held close of
							// X pops X. For an open tag, depth is raised by one so the matching
							// level is closed too before the new tag is pushed.
							if (matched
									&& (CharFlags.closesSameKind(currentToken)
									|| closingTag)) {

								// An open tag also closes the matching level itself
								if (!closingTag) {
									depth++;
								}

								// Queue close events for the levels above the match
								for (int i = 0; i < depth; i++) {
									pendingQueue.pushShort(peekToken(i));
								}

								accept = false;
								break decide;
							}

							// An open tag is nested only if the top level's class may contain its
							// class.
							if (!closingTag
									&& CharFlags.mayContain(peekLevel(), candidateLevel)) {

								if (currentToken == 44) {
									// Tag 44 is not nested in itself
									for (int i = 0; i < nameStack.size(); i++) {
										if (nameStack.getShort(i) == 44) {
											break reject;
										}
									}

									if (legacyMode) {
										boolean was60 = false;
										for (int i = 0; i < tokenBuffer.size(); i++) {
											if (tokenBuffer.getIdAt(i) == 60) {
												was60 = true;
												break;
											}
										}

										if (!was60) {
											break reject;
										}
									}
								} else if (CharFlags.isTableOrItemClass(currentToken)) {
									selfClosing = false;
								}

								accept = true;
								break decide;
							}
						} else if (!closingTag
								&& (candidateLevel == 8
								|| candidateLevel == 3)) {
							accept = true;
							break decide;
						}
					}
				}

				// Every path that does not break out of decide ends here: the tag and its
				// attributes are dropped and event 4 is returned.
				clearState();
				accept = false;
			}

			if (!accept) {
				return 4;
			}
		} else {
			tagType = 2;
		}

		// Past depthLimit, a close pops one level; an open that is not self-closed pushes its
		// token and, when rootContext is set, a copy of the enclosing style with this tag's opcode
		// applied.
		if (closingTag
				&& source.currentOffset() > depthLimit) {
			if (nameStack.size() > 0) {
				nameStack.pop();
			}
			if (contextStack.size() > 0) {
				contextStack.pop();
			}
		} else if (!selfClosing
				&& source.currentOffset() > depthLimit) {

			nameStack.pushShort(currentToken);
			OpcodeSimulator nextStyle;
			if (this.rootContext != null) {
				if (contextStack.size() > 0) {
					nextStyle
							= new OpcodeSimulator((OpcodeSimulator)
							contextStack.peek());
				} else {
					nextStyle = new OpcodeSimulator(rootContext);
				}

				nextStyle.applyOpcode(currentToken, tokenBuffer);
				contextStack.push(nextStyle);
			}
		}

		// Saved for nextToken; clearing currentToken makes the next call scan again.
		lastResult = tagType;
		lastToken = currentToken;
		lastClosing = closingTag;
		lastSelfClosing = selfClosing;
		currentToken = 0;
		return 2;
	}

	public final int lastEvent() {
		return lastResult;
	}

	public final char[] getChars() {
		return readChars(charBuffer,
				0, charBuffer.length);
	}

	public final short nextToken(boolean[] isClose,
			boolean[] isSelfClosed) {
		isClose[0] = lastClosing;
		isSelfClosed[0] = lastSelfClosing;
		return lastToken;
	}

	public final OpcodeSimulator getStyle() {
		// With no pushed styles, the caller gets the base style given to readAt or render.
		return contextStack.size() > 0
				? (OpcodeSimulator) contextStack.peek()
				: rootContext;
	}

	// ═════════════════════════════════════════════════════════════════
	//  Tokenizer
	// ═════════════════════════════════════════════════════════════════

	private int scanToken() {

		// Loops over source tokens, which tryGetCode maps to operator codes. phase tracks the
		// place inside a tag: 1 after its opening, 2 expecting an attribute name, 3 after one, 4
		// at its value. skipTag = 1 makes the tag's end restart scanning instead of returning 2.
		// Other results are text from checkEntity, 0 at the end of input, and 3, 6 or 7.
		int[] characters = { 0 };
		int[] operator = { 0 };
		int phase = state;

		if (state == 1) {
			closingTag = true;
			source.setMode(2);
		} else if (state == 5) {
			source.setMode(1);
		} else {
			source.setMode(source.getStartMode());
		}

		int skipTag = 0;
		byte markResult;

		do {
			// Right after a fresh start the entity read is limited to 30 characters
			int limit = source.getMode() == source.getStartMode() && phase == 0
					? 30
					: Integer.MAX_VALUE;

			switch (markResult = source.readToken(characters, limit)) {
			case 0:
				if (source.tryGetCode(characters[0], operator)) {

					// Any operator other than 16 and 6 breaks a held entity run and resets both
					// holders.
					if (operator[0] != 16 && operator[0] != 6) {
						entityFlags[0] = false;
						entityCounts[0] = 0;
					}

					switch (operator[0]) {
						case 1:
						case 9:
							// Operator 9 marks the tag as self-closed. An open tag 49 sets state 5
							// so the next scan starts in mode 1, and its close sets state back to
							// 0.
							selfClosing = operator[0] == 9;
							if (skipTag == 0) {
								if (currentToken == 49) {
									state = closingTag ? 0 : 5;
								}
								return 2;
							}
							// A skipped tag is discarded and scanning restarts at phase 0.
							currentToken = 0;
							phase = 0;
							continue;

						case 2:
						case 3:
							phase = 1;
							source.setMode(4);
							skipTag = 1;
							continue;

						case 4:
							closingTag = true;
							phase = 1;
							skipTag = 0;
							continue;

						case 5:
							closingTag = false;
							phase = 1;
							skipTag = 0;
							continue;

						case 6:
							return checkEntity(source.appendPlain(charBuffer, entityFlags[0]),
									entityFlags,
									entityCounts);

						case 7:
						case 10:
							switch (phase) {
								case 1:
									skipTag = 1;
									source.setMode(4);
									continue;
								case 4: {
									// Attribute value: store its decoded text on the top attribute
									TextBuffer buffer = new TextBuffer();
									boolean isAtEnd = source.formatSegments(buffer, true, true);
									CharSlice slice = tokenBuffer.peekText();
									char[] preserved = readChars(buffer, 0, buffer.length);

									slice.chars = null;
									slice.length = 0;
									slice.offset = 0;

									slice.chars = preserved;
									slice.offset = 0;
									slice.length = preserved.length;

									// When formatSegments returns false, the attribute that was
									// just given a value is popped.
									if (!isAtEnd && tokenBuffer.size() > 0) {
										tokenBuffer.pop();
									}
									break;
								}
								default:
									source.setMode(4);
									continue;
							}
							break;

						case 8:
							// Operator 8 outside phase 3 makes the rest of the tag be skipped.
							if (phase != 3) {
								source.setMode(4);
								skipTag = 1;
								continue;
							}
							phase = 4;
							continue;

						case 11:
							if (phase == 3) {
								phase = 2;
							}
							switch (phase) {
								case 1:
									// Tag name
									currentToken = source.lookupEntity();
									// After operator 12, only token 49 is read as a name; any
									// other name sets state 5 and rescans in mode 1.
									if (pendingClose && currentToken != 49) {
										state = 5;
										source.setMode(1);
										continue;
									}
									pendingClose = false;
									// Tokens that name no element count as unknown and
									// the whole tag is skipped.
									if (!CharFlags.isElementName(currentToken)) {
										currentToken = 0;
									}
									// A close tag or an unknown name runs to the tag's end in mode
									// 4; only an unknown name sets skipTag.
									if (!closingTag && currentToken != 0) {
										phase = 2;
									} else {
										source.setMode(4);
										skipTag = currentToken == 0 ? 1 : 0;
									}
									// Attributes are cleared only for a tag that will be kept.
									if (skipTag == 0) {
										tokenBuffer.removeAllElements();
									}
									continue;
								case 2: {
									// Attribute name
									short attribute = source.lookupEntity();
									// An attribute id of 0 moves the source to mode 3 instead of
									// recording an attribute.
									if (attribute == 0) {
										source.setMode(3);
										continue;
									}
									tokenBuffer.pushTag(attribute);
									phase = 3;
									continue;
								}
								case 4:
									break;
								default:
									continue;
							}
							break;

						case 12:
							// Collects the text, slices charBuffer from 0 to its length minus 2,
							// and arms state 1 and pendingClose so the next scan reads a closing
							// tag.
							source.formatSegments(charBuffer, false, false);
							charBuffer.slice(charBuffer, 0, charBuffer.length - 2);
							closingTag = true;
							state = 1;
							pendingClose = true;
							return 7;

						case 16:
							return checkEntity(source.appendEntity(charBuffer, entityFlags[0]),
									entityFlags,
									entityCounts);

						case 18:
							return 3;

						case 83:
							closingTag = false;
							phase = 6;
							skipTag = 0;
							continue;

						case 84:
							closingTag = true;
							source.formatSegments(charBuffer, false, false);
							charBuffer.slice(charBuffer, 0, charBuffer.length - 3);
							return 6;

						default:
							continue;
					}
					// Reached after an attribute value is stored, or on operator 11 in phase 4, so
					// the next name read is another attribute.
					phase = 2;
				}
				break;

			// Read result 1 abandons the current tag: mode 4 with skipTag set, state back to 0,
			// and the entity run reset.
			case 1:
				source.setMode(4);
				skipTag = 1;
				state = 0;
				entityFlags[0] = false;
				entityCounts[0] = 0;
				break;

			case 2:
			case 3:
				return 0;

			default:
				break;
			}
		} while (markResult != 2);

		return 0;
	}

	// ── Helpers ──────────────────────────────────────────────────────

	// Decides whether to continue accumulating entity characters or flush.
	private int checkEntity(int n, boolean[] flags,
			int[] count) {
		// Text is held back as 4 while the next character is '&' or a combining mark (U+0300–036F,
		// U+20D0–20FF, U+FE20–FE2F), and the true flag goes to the next append call. After 5 held
		// calls in a row, or when n is 5, n is returned and the run resets.
		char next = source.peekChar();
		boolean combining = next == '&'
				|| (next >= 768 && next < 880)
				|| (next >= 8400 && next < 8448)
				|| (next >= 65056 && next < 65072);
		if (!combining || count[0] >= 5
				|| n == 5) {
			flags[0] = false;
			count[0] = 0;
			return n;
		}
		flags[0] = true;
		count[0]++;
		return 4;
	}

	private void clearState() {
		currentToken = 0;
		tokenBuffer.removeAllElements();
	}

	// Returns the element class of the token at stack level 0 (top).
	private byte peekLevel() {
		return CharFlags.getElementClass(
				peekToken(0));
	}

	// Retrieves the token at index (0 = top of stack).
	private short peekToken(int index) {
		// The top of the stack is the last element, so index 0 reads element size − 1.
		return (Short) nameStack.elementAt(
				nameStack.size() - index - 1);
	}

	public final TagStack getStack() {
		return tokenBuffer;
	}

	public final byte[] readBytes() throws IOException {
		// Writes the total size, current offset, stack depth and a zero word, then the low byte of
		// each nameStack token, padded to a multiple of 4. Example: 5 levels give pad 3 and
		// totalSize 4 + 8 + 5 + 3 = 20; the array holds 24 bytes because the size word is not
		// counted.
		int stackSize = nameStack.size();
		int pad = 4 - stackSize % 4;
		if (pad >= 4) {
			pad = 0;
		}

		int totalSize = 4 + 8 + stackSize + pad;

		ByteArrayOutputStream out
			= new ByteArrayOutputStream(totalSize + 4);
		DataOutputStream writer
			= new DataOutputStream(out);

		writer.writeInt(totalSize);

		writer.writeInt(source.currentOffset());

		writer.writeInt(stackSize);

		writer.writeInt(0);

		for (int i = 0; i < stackSize; i++) {
			writer.writeByte(
					(byte) nameStack.getShort(i));
		}

		for (int i = 0; i < pad; i++) {
			writer.writeByte(0);
		}

		return out.toByteArray();
	}

	public final void writeBytes(byte[] raw) {

	}

	// Decodes one character; the key stream is resumed from the nearest cached position.
	private char nextChar(TextBuffer buffer,
			int logicalOffset, DecodeState dst) {
		int physical = buffer.start + logicalOffset;

		int k;
		int from;
		int startPos;
		// Key lookup example: with the cached startPos at physical 10 and a request for 13, the
		// cached key is stepped three times. With no cache at or before the target, stepping
		// starts from the seed at physical −1, so position 0 takes one step.
		if ((startPos = buffer.startPos.position) >= 0
				&& (from = startPos -
						buffer.baseOffset)
						<= physical) {
			k = buffer.startPos.key;
		} else if ((startPos = buffer.endPos.position)
				>= 0
				&& (from = startPos -
						buffer.baseOffset)
						<= physical) {
			k = buffer.endPos.key;
		} else {
			from = -1 - buffer.baseOffset;
			k = xorSeed ^ 0x57f6b871;
		}

		for (int i = from; i < physical; i++) {
			k = (k + 1864677002) * -701744411;
		}

		if (dst != null) {
			dst.position
					= physical + buffer.baseOffset;
			dst.key = k;
		}

		// Caching the key at this position lets the next nearby read start here instead of at the
		// seed.
		buffer.startPos.position
				= physical + buffer.baseOffset;
		buffer.startPos.key = k;
		// A negative physical position decodes to a space.
		if (physical < 0) {
			return ' ';
		} else {
			return (char) (buffer.data[physical] ^ k);
		}
	}

	private char[] readChars(TextBuffer buffer,
			int logicalOffset, int length) {
		// A zero or negative length returns an empty array without touching the buffer.
		if (length <= 0) {
			return new char[0];
		}

		char[] result = new char[length];
		DecodeState dst = new DecodeState();
		result[0] = nextChar(buffer, 0, dst);

		// Characters after the first are read contiguously from buffer.start onward, with the key
		// stepped once per character, just as in nextChar's loop.
		int offset = buffer.start;
		int key = dst.key;

		for (int j = 1; j < length; j++) {
			offset++;
			key = (key + 1864677002) * -701744411;

			result[j] = (char) (buffer.data[offset] ^ key);
		}

		return result;
	}
}
