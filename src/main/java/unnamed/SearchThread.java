package unnamed;

/**
 * 后台查找线程
 */
public final class SearchThread extends Thread {

	private DictionaryReader source;
	private ReaderController ui;

	/** 文本解析器 */
	private Tokenizer cache;

	/** 停止查询 */
	private boolean stopped;

	private String searchText;
	private int options;
	private int readerIndex;
	private boolean continuous;

	/** 连续查找时剩余的结果次数 */
	private int count;

	/** 最近记录的段落偏移 */
	private int[] offsets = new int[3];

	/** offsets中, 当前待写的内容应存储的位置 */
	private int ringIndex = 0;

	private int offset = 0;

	/** Where the last hit that searchFrom returned ends */
	private int matchEnd;

	/** options 为 -1 时暂存的结果 */
	private TextBuffer tempResult = null;

	/**
	 * key is static, so each new SearchThread resets the decode seed for every instance.
	 */
	public SearchThread(DictionaryReader dic, ReaderController callback) {
		source = dic;
		ui = callback;

		// Both branches build the same parser; only the tables it scans with differ.
		if (!TagParser.parseAll(dic)) {
			cache = new Tokenizer(dic, AbstractParser.maskSeed);
			cache.setTables(TokenSource.RAW);
		} else {
			cache = new Tokenizer(dic, AbstractParser.maskSeed);;
			cache.setTables(TokenSource.TAGGED);
		}

		// 解码密钥种子
		key = AbstractParser.maskSeed;
	}

	/**
	 * 设置待搜索的文本
	 * 
	 * @param text     目标文本内容
	 * @param mode     搜索模式
	 * @param continuous 为 true 时连续查找并逐个回调结果
	 * @param count    连续查找的结果次数上限
	 * @param index    搜索起始偏移
	 */
	public final void configure(String text, int mode, boolean continuous, int count, int index) {
		searchText = text;
		options = mode;
		readerIndex = index;
		this.continuous = continuous;
		this.count = count;
	}

	@Override
	public final void run() {
		int index = -1;
		int start = 0;
		stopped = false;

		// Bit 8 matches case, bit 16 matches whole words only, low three bits pick the mode; 0x1A
		// gives mode 2, matching case and whole words.
		final boolean matchCase = (options & 8) == 8;
		final boolean wholeWord = (options & 0x10) == 16;
		int mode = options & 7;

		// -1 sets every bit, so matchCase and wholeWord read true and mode is 7; this value
		// collects decoded text instead of pattern matching.
		if (options == -1) {
			// 常量异或自检，不一致时直接返回
			int sum = 0, k1 = 1425611459, k2 = -936483661;
			for (int i = 0; i < 4; i++) {
				sum ^= k1;
				k2 ^= k1 << i;
				k1 >>>= 8;
			}
			if (sum != k2) {
				return;
			}
		}

		// Continuous search: each hit goes to ui.openLink, at most count times, then the view
		// scrolls to the last hit's start.
		if (continuous) {
			start = readerIndex;

			// 用起始偏移填满环形缓冲
			for (int i = 0; i < offsets.length; i++) {
				// Fill every slot so the oldest offset is valid before three paragraphs have been
				// recorded.
				offsets[i] = readerIndex;
			}

			index = searchFrom(searchText, start, Integer.MAX_VALUE, matchCase, wholeWord, true);
			int i, last = i = index;
			while ((i >= 0) && (count > 0)) {
				count--;
				last = start = i;
				if (options == -1) {
					if (tempResult != null) {
						ui.openLink(offsets[ringIndex], i, i + tempResult.length, new String(decodeRange(tempResult, 0, tempResult.length)));
					} else {
						// Gives the budget back when no text was collected, so that pass does not
						// count as a result.
						count++;
					}
				} else {
					// offsets[ringIndex] is the oldest of the three recorded offsets, so the
					// extract starts up to two paragraphs before the hit.
					ui.openLink(offsets[ringIndex], i, i + searchText.length(), extractText(offsets[ringIndex], Integer.MAX_VALUE, 5));
				}
				// Resume after the match so the same hit is not reported twice.
				start = searchText != null ? i + searchText.length() : cache.currentOffset();
				i = searchFrom(searchText, start, Integer.MAX_VALUE, matchCase, wholeWord, true);
			}
			int p = last;
			ui.showMatch(p, p);
			return;
		} else if ((mode == 1) || (mode == 0)) {
			// Mode 1 starts at readerIndex; mode 0 starts at offset 0.
			if (mode == 1) {
				start = readerIndex;
			}
			index = searchFrom(searchText, start, Integer.MAX_VALUE, matchCase, wholeWord, true);
		} else {
			// Other modes walk entries downward until a match, a missing entry, or ui.step asks to
			// stop. Mode 3's first search runs past the text's last byte, to its end.
			int end = (mode == 3) ? source.header.textLength + 1 : readerIndex;
			LayoutPosition entry;
			while ((end > 0) && (index < 0) && !stopped) {
				entry = source.readEntry(Math.min(end, source.header.textLength - 1));
				if (entry == null) {
					break;
				}
				start = entry.offset;
				if (ui.step(start)) {
					stopped = true;
					break;
				}

				index = searchFrom(searchText, start, end, matchCase, wholeWord, false);
				if (index < 0) {
					// 在条目边界前后重新查找
					if (start > 0) {
						// Retry a window around the boundary to catch a match split across
						// entries or ending on the byte below start, which the previous entry's
						// search leaves out; it reaches back over that byte and a whole word's two
						// separators: start 1000 and length 4 give [993, 1004).
						int part = searchText.length();
						final int k = start - part - 3;
						end = start + part;
						index = searchFrom(searchText, k, end, matchCase, wholeWord, false);
					}
				}
				if (index < 0) {
					// Move below this entry's start to the previous one.
					end = start - 1;
				}
			}
			int i, last = i = index;
			// Keep searching forward in the range so the last match, nearest the end, is the one
			// kept.
			while (i >= 0) {
				last = i;
				i = searchFrom(searchText, i + 1, end, matchCase, wholeWord, false);
			}
			index = last;
		}
		int p = index;
		// Selects [p, matchEnd); p is -1 when nothing was found.
		ui.showMatch(p, matchEnd);
	}

	/**
	 * 在source的偏移范围[start, end)内进行查找
	 * 
	 * @param searchText 待搜索的文本
	 * @param start      开始查询的偏移量，负数按0处理
	 * @param end        结束查询的偏移量
	 * @param reportProgress 为true时每前进2048个偏移回调一次ui.step
	 * @return 匹配的位置，未找到或被中止时为-1
	 */
	private int searchFrom(final String searchText, int start, final int end, final boolean matchCase, final boolean wholeWord, final boolean reportProgress) {
		boolean last = true;
		int index = -1;
		if (start < 0) {
			start = 0;
		}
		int tempStart = start;
		final int[] temp = new int[] { 0 };
		final int[] data = new int[] { 0 };
		TextBuffer buffer = new TextBuffer();

		TextSearcher matcher = null;
		// The offset each of the last chars fed to the matcher was read at, and the count fed
		int[] starts = null;
		int fed = 0;

		if (options != -1) {
			matcher = new TextSearcher(searchText, matchCase, wholeWord);
			starts = new int[TextSearcher.getLength(matcher)];
			// The text's start is the separator before a whole word that begins it; it takes no
			// place in starts, as it has no offset.
			if (start == 0) {
				TextSearcher.feedEdge(matcher);
			}
		} else {
			// In collect mode each call records its start offset and discards earlier collected
			// text.
			offsets[ringIndex] = start;
			ringIndex++;
			if (ringIndex >= offsets.length) {
				ringIndex = 0;
			}
			tempResult = null;
		}

		// 定位到起始偏移
		cache.setPosition(start);

		// An empty range returns -1 without reading an entity.
		if (cache.currentOffset() >= end) {
			return -1;
		}

		int from = cache.currentOffset();
		byte state = cache.readToken(temp, Integer.MAX_VALUE);
		while (cache.currentOffset() < end) {
			switch (state) {
			case 0:
				if (cache.tryGetCode(temp[0], data)) {
					switch (data[0]) {
					// These codes are paragraph breaks; last keeps consecutive breaks from being
					// recorded twice.
					case 13:
					case 14:
					case 15:
					case 18:
						if (!last) {
							// In collect mode a break ends the collected run, returning where it
							// began.
							if (options == -1 && tempResult != null) {

								return index;
							}

							offsets[ringIndex] = cache.currentOffset();
							if (reportProgress) {
								// Clears the low 11 bits: with tempStart 0, offset 2047 skips
								// ui.step and 2048 calls it.
								final int OFFSET_MASK = 0xFFFFF800;

								if (((offsets[ringIndex] - tempStart) & OFFSET_MASK) != 0) {
									tempStart = offsets[ringIndex];
									if (ui.step(offsets[ringIndex])) {
										stopped = true;
										return -1;
									}
								}
							}
							ringIndex++;
							if (ringIndex >= offsets.length) {
								ringIndex = 0;
							}
							last = true;
						}

						// 以加密形式写入一个空格作为分隔
						if (options != -1) {
							TextBuffer newline = new TextBuffer(1);
							buffer = newline;
							char ORIGINAL_VALUE = ' ';
							TextBuffer targetBuffer = newline;
							int currentLength = newline.length;
							DecodeState state1 = new DecodeState();
							decodeAt(targetBuffer, currentLength-1, state1);
							int key3 = state1.key;
							// Same key step as decodeAt, with int overflow wrapping; the constants
							// must match everywhere or decoding breaks.
							int seed3 = (key3 + 1864677002) * -701744411;
							short data3 = (short) (ORIGINAL_VALUE ^ seed3);
							targetBuffer.data[targetBuffer.start + currentLength] = data3;
							targetBuffer.length++;
						}
						break;

					case 16:
						last = false;

						if (cache.appendEntity(buffer, false) == 0) {
							buffer = new TextBuffer();
							break;
						}

						// 单个类别为4的字符不参与匹配
						if ((buffer.length == 1 && CharCategory.classify(decodeAt(buffer, 0, null)) == 4)) {
							// In collect mode such a character also ends a collected run.
							if (options == -1) {
								if (tempResult != null) {
									return index;
								}
								buffer.clear();
								break;
							}
							buffer = new TextBuffer(32);
						}
						break;
					case 17:
						last = false;
						if (cache.segments.size() == 1) {
							buffer = cache.getSegment(0);
						} else {
							buffer.clear();
							buffer.ensureCapacity(cache.totalLength());
							cache.appendSegments(buffer);
						}
						break;
					default:
						buffer = new TextBuffer();
						break;
					}

					// 判断查询，成功返回
					if ((options != -1) && (buffer != null) && (buffer.length > 0)) {
						for (int i = 0; i < buffer.length; i++) {
							starts[fed++ % starts.length] = from;
						}
						if (TextSearcher.findMatch(matcher, buffer)) {
							// The hit is the last chars fed; a whole word lies between the two
							// separators that are the first and the last of them.
							matchEnd = wholeWord ? from : cache.currentOffset();
							return starts[(fed - starts.length + (wholeWord ? 1 : 0)) % starts.length];
						}
					}

					if (options == -1) {
						if (tempResult == null) {
							if (buffer.length > 0) {
								// Start of the collected text; current offset 120 and length 5
								// give 115.
								index = cache.currentOffset() - buffer.length;
								tempResult = new TextBuffer(buffer);
							}
						} else {
							TextBuffer target = tempResult; // 现有的长数组
							char[] chars = decodeRange(buffer, 0, buffer.length); // 待追加的短数组
							// New characters are encoded after the tail, continuing the key chain
							// from the last character's key.
							target.grow(chars.length);
							// 推演出队尾之后写入应使用的密钥
							int key1 = 0;
							DecodeState state2 = new DecodeState();
							decodeAt(target, target.length-1, state2);
							key1 = state2.key;
							int seed = key1;
							int delta = 1864677002;
							int multiplier = -701744411;
							for (int i = 0; i < chars.length; i++) {
								seed = (seed + delta) * multiplier;
								int idx = i;
								int offset1 = target.length;
								int absolutePosition = target.start + offset1 + idx;
								char value = chars[i];
								short data1 = (short) value;
								short encodedValue = (short) (data1 ^ seed);
								target.data[absolutePosition] = encodedValue;
							}
							target.length += chars.length;
						}
					}
				}
				if (cache.currentSegment != null) {
					// 更新当前段在当前位置的解码状态
					decodeAt(cache.currentSegment.target, cache.start, cache.currentSegment.target.endPos);
				}
				break;
			case 1:
			case 2:
			case 3:
				// A whole word that ends the text is a hit once the text's end is fed as its separator
				if (state == 2 && matcher != null && TextSearcher.feedEdge(matcher)) {
					starts[fed++ % starts.length] = from;
					matchEnd = from;
					return starts[(fed - starts.length + 1) % starts.length];
				}
				// The text's end only ends this search; the walk down the entries goes on.
				stopped = state != 2;
				return -1;
			}
			from = cache.currentOffset();
			state = cache.readToken(temp, Integer.MAX_VALUE);
		}
		return -1;
	}

	/**
	 * 从偏移量index处提取至多五段文本，段落之间以空格分隔
	 */
	private String extractText(final int index, final int end, int paragraphs) {
		Tokenizer parser;
		final int start;
		boolean last = true;
		int number;
		StringBuffer str = new StringBuffer();
		if (cache == null) {
			parser = new Tokenizer(source, AbstractParser.maskSeed);
			parser.setTables(TokenSource.TAGGED);
		} else {
			parser = cache;
		}
		int[] temp = new int[] { 0 };
		int[] data = new int[] { 0 };
		TextBuffer buffer;

		number = 0;
		start = parser.currentOffset();
		// The parser may be the shared cache, so its position is saved and restored afterwards.
		parser.setPosition(index);
		byte state;
		int value = 0;
		for (state = parser.readToken(temp, Integer.MAX_VALUE); ((state != 2) && (number < 5) && value == 0);
				state = parser.readToken(temp, Integer.MAX_VALUE)) {
			// 到达结束偏移后处理完当前项即停止
			if (end <= parser.currentOffset()) {
				// Once end is reached the current entity is still handled, then the loop stops.
				value = 1;
			}
			switch (state) {
			case 0:
				if (parser.tryGetCode(temp[0], data)) {
					switch (data[0]) {
					case 13:
					case 14:
					case 15:
					case 18:
						if (!last) {
							str.append(' '); // 段落分隔
							++number;
						}
						last = true;
						break;
					case 17:
						last = false;
						if (parser.segments.size() == 1) {
							TextBuffer buffer1 = (buffer = parser.getSegment(0));
							str.append(decodeRange(buffer1, 0, buffer1.length));
						} else {
							buffer = new TextBuffer();
							buffer.ensureCapacity(parser.totalLength());
							parser.appendSegments(buffer);
							str.append(decodeRange(buffer, 0, buffer.length));
						}
						break;
					case 16:
						last = false;
						buffer = new TextBuffer();
						if (parser.appendEntity(buffer, false) != 0) {
							str.append(new String(decodeRange(buffer, 0, buffer.length)));
						}
						break;
					}
				}
				if (parser.currentSegment != null) {
					// 更新当前段在当前位置的解码状态
					decodeAt(parser.currentSegment.target, parser.start, parser.currentSegment.target.endPos);
				}
				break;
			}
		}
		parser.setPosition(start);

		return str.toString();
	}

	/** 解码密钥种子 */
	private static int key;

	/**
	 * 取组中指定下标处的数据的正确形式
	 * <p>
	 * 应按下标顺序进行处理，否则解密密钥会不正确
	 *
	 * @param buffer 待处理数据
	 * @param offset 所处下标
	 * @param state  非空时写回该位置的解码状态
	 * @return 数据正确形式
	 */
	private static char decodeAt(TextBuffer buffer, int offset, DecodeState state) {
		// 绝对偏移地址
        int offset1 = buffer.start + offset;
        int position1, position2;

        int seed;
        int needsReset;

        // 选择不超过当前位置的已缓存解码状态作为起点
        if ((position1 = buffer.startPos.position) >= 0 && (needsReset = position1 - buffer.baseOffset) <= offset1) {
            seed = buffer.startPos.key;
        } else if ((position2 = buffer.endPos.position) >= 0 && (needsReset = position2 - buffer.baseOffset) <= offset1) {
            seed = buffer.endPos.key;
        } else {
            // 无可用状态时从头推演
            needsReset = -1 - buffer.baseOffset;
            seed = key ^ 0x57F6B871; 
        }

        // 逐位推演到当前地址的密钥
        for (int i = needsReset; i < offset1; i++) {
            seed = (seed + 1864677002) * -701744411;
        }
        
        if (state != null) {
            state.position = offset1 + buffer.baseOffset;
            state.key = seed;
        }
        
        // 缓存当前位置的解码状态
        buffer.startPos.position = offset1 + buffer.baseOffset;
        buffer.startPos.key = seed;

        // Position -1 yields a space while still reporting its key, which lets callers find the
        // key before position 0.
        if (offset1 < 0) {
            return ' ';
        }
        return (char) (buffer.data[offset1] ^ seed);
    }

	/**
	 * 取组中从首个数据起指定长度的数据的正确形式
	 * <p>
	 * 应按下标顺序进行处理，否则解密密钥会不正确，长度不应超过数据总长度
	 */
	private static char[] decodeRange(final TextBuffer data, int start, final int count) {
		// A count of zero or less returns an empty array.
		if (count <= 0) {
			return new char[0];
		}
		// 取得首个数据及其解码状态
		final char[] result = new char[count];
		final DecodeState state = new DecodeState();
		
		// Only the first character goes through decodeAt; the rest step the key inline.
		result[0] = decodeAt(data, 0, state);
		
		// 依次推演后续数据的密钥
		int key = state.key;
		int start1 = data.start + 1;
		for (int i = 1; i < count; i++) {
			key = (key + 1864677002) * -701744411;
			result[i] = (char) (data.data[start1] ^ key);
			start1++;
		}
		return result;
	}

	/**
	 * 同 decodeAt，但不写回解码状态
	 */
	static char decodeChar(TextBuffer data, int offset, DecodeState state) {
		return decodeAt(data, offset, null);
	}
}
