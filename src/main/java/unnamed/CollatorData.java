/*
 * Reads a collation table from a byte array. readHeader parses the code page, offsets and counts
 * from byte 28 on, checks each table's magic value and zeroes any offset that fails the check. The
 * sort, char and map tables are then loaded lazily on first use. decodeBytes and encodeString fall
 * back to the input or to plain byte widening when the sort table is missing. compareKeys orders
 * char keys either raw or through charMap, skipping chars that map to 0. Offsets stay 0 until
 * readHeader runs, so table-based results need it to succeed first.
 */
package unnamed;

import java.io.EOFException;

final class CollatorData extends LookupTable
{
	/**
	 * Code page 65002 sets unicodeFlag; the code page name is then decoded with 65001.
	 */
	int codePage;
	int totalEntryCount;
	/**
	 * Offset of the one-byte or two-byte char map; readHeader sets it to 0 unless a VALUE_MAGIC
	 * marker and 256 bytes fit in the data.
	 */
	private int charTableOffset;
	/**
	 * Offset of the sort table; it is zeroed together with sortCount when either is 0 or no
	 * KEY_MAGIC marker is found there.
	 */
	private int sortOffset;
	int sortCount;
	private int dataRecordCount;
	private int secondaryFlag;
	boolean unicodeFlag;
	int sortFlagsMode;
	private int charCount;
	private int charOffset;
	String codePageName = null;
	private int codePageNameLength;
	/**
	 * Holds sortCount * 4 bytes read after the 4-byte marker; null means not yet loaded or not
	 * loadable.
	 */
	private byte[] sortTable = null;
	/**
	 * Built on the first compareWithTable call and kept; its length is the limit below which chars
	 * are mapped through it.
	 */
	private char[] charMap = null;
	private char[] byteToCharTable = null;

	CollatorData(byte[] data)
	{
		super(data);
	}

	/**
	 * Returns false only when the base header read fails. An EOFException part way through leaves
	 * the later fields at their defaults but still returns true.
	 */
	protected final boolean readHeader()
	{
		boolean result = super.readHeader();
		if (!result)
		{
			return false;
		}
		CollatorData self = this;
		try
		{
			// The base header ends before byte 28, so the seven ints from here end at 56.
			setPosition(28);
			self.codePage = self.readInt();
			self.readInt(); 
			self.totalEntryCount = self.readInt();
			self.charTableOffset = self.readInt();
			self.sortOffset = self.readInt();
			self.sortCount = self.readInt();
			self.dataRecordCount = self.readInt();
			self.unicodeFlag = (self.codePage == 65002);
			// The 26 skipped ints run from 56 to 160, so secondaryFlag sits at 160 and the next
			// block needs a header longer than 164.
			if (headerLength > 56)
			{
				readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.readInt();
				self.secondaryFlag = self.readInt();
			}

			if (headerLength > 164)
			{
				self.sortFlagsMode = self.readInt(); 
				self.charCount = self.readInt();
				self.readInt(); 
				self.charOffset = self.readInt(); 
				int nameOff = self.readInt(); 
				self.codePageNameLength = self.readInt(); 
				int decodeCP = self.codePage;
				if (decodeCP == 65002)
				{
					decodeCP = 65001; 
				}
				self.codePageName = self.readStringWithCodePage(nameOff,
					self.codePageNameLength, decodeCP);
				self.readInt(); 
			}
		}
		catch (EOFException ignored)
		{
		}
		// A zero offset or zero count disables the sort table completely.
		if ((sortOffset == 0) || (sortCount == 0))
		{
			 
			sortOffset = 0;
			sortCount = 0;
		}
		if (sortOffset != 0)
		{
			setPosition(sortOffset);
			try
			{
				// The table must begin with KEY_MAGIC; otherwise it is treated as absent.
				if (readInt() != KEY_MAGIC)
				{
					sortOffset = 0;
					sortCount = 0;
				}
			}
			catch (EOFException ignored)
			{
				sortOffset = 0;
				sortCount = 0;
			}
		}
		// Needs the 4-byte marker plus 256 entries. For example, offset 50 in 300 bytes needs 310
		// and is dropped.
		if (charTableOffset + 4 + 256 > data.length)
		{
			charTableOffset = 0;
		}
		if (charTableOffset != 0)
		{
			setPosition(charTableOffset);
			try
			{
				if (readInt() != VALUE_MAGIC)
				{
					charTableOffset = 0;
				}
			}
			catch (EOFException eofException)
			{
				charTableOffset = 0;
			}
		}
		return true;
	}

	/**
	 * The bound is computed in long so a large sortCount cannot overflow. For example, sortCount
	 * 10 reads 40 bytes starting at sortOffset + 4.
	 */
	private void loadSortTable()
	{
		if ((sortOffset <= 0) || (sortCount <= 0)
			|| (sortOffset + 4L + ((long) sortCount << 2) > data.length))
		{
			sortTable = null;

			return;
		}
		sortTable = new byte[sortCount << 2];

		setPosition(sortOffset + 4);

		try
		{
			for (int i = 0; i < (sortCount << 2); i++)
			{
				sortTable[i] = readByte();
			}
		}
		catch (EOFException e)
		{
			sortTable = null;
		}
	}
	
	/**
	 * Reads charCount 16-bit values after a 4-byte marker at charOffset; a bad bound or early end
	 * leaves the table null.
	 */
	private void loadCharTable()
	{
		if ((charCount <= 0) || (charOffset + 4L + 2L * charCount > data.length))
		{
			byteToCharTable = null;
			
			return;
		}
		byteToCharTable = new char[charCount];
		
		setPosition(charOffset + 4);
		
		try
		{
			for (int i = 0; i < charCount; i++)
			{
				byteToCharTable[i] = (char) readShort();
			}
		}
		catch (EOFException e)
		{
			byteToCharTable = null;
		}
	}

	/**
	 * Without a sort table it returns bytesIn itself, ignoring startPos and length. Otherwise it
	 * maps through the table, passing false here where encodeString passes true.
	 */
	final byte[] decodeBytes(byte[] bytesIn, int startPos, int length)
	{
		if (sortTable == null)
		{	
			loadSortTable();
			if (sortTable == null)
			{
				return bytesIn;
			}
		}

		return CharClass.decodeWithTable(bytesIn, startPos, length, sortTable, false);
	}

	/**
	 * Encodes with code page 1252, maps the bytes through the sort table when one exists, and
	 * widens each byte as unsigned, so byte -1 becomes char 255.
	 */
	final char[] encodeString(String string)
	{
		byte[] bytesIn = CharClass.encode(string, 1252);
		if (sortTable == null)
		{ 
			loadSortTable();
			if (sortTable == null) 
			{ 
				char[] charsOut = new char[bytesIn.length];
				for (int i = 0; i < bytesIn.length; i ++)
				{
					charsOut[i] = (char) (((int) bytesIn[i]) & 0x00FF);
				}
				return charsOut;
			}
		}
		byte[] bytesOut = CharClass.decodeWithTable(bytesIn, 0, bytesIn.length,
			sortTable, true);
		char[] returnChars = new char[bytesOut.length];
		for (int i = 0; i < bytesOut.length; i++)
		{
			returnChars[i] = (char) (((int) bytesOut[i]) & 0x00FF);
		}
		return returnChars;
	}

	final int getDataRecordCount()
	{
		return dataRecordCount;
	}

	/**
	 * Reads an unsigned 16-bit value at the position getEntryEnd gives for offset.
	 */
	final int readCharAt(int offset) throws EOFException
	{
		setPosition(getEntryEnd(offset));
		return readShort() & 0xFFFF;
	}

	/**
	 * While loading fails, every call retries loadCharTable and then passes a null table on.
	 */
	final String decodeString(byte[] data, int start, int length)
	{
		if (byteToCharTable == null)
		{
			loadCharTable();
		}
		return CharClass.decodeWithTable(data, start, length, byteToCharTable,
			sortFlagsMode != 0);
	}

	/**
	 * Chars below limit come from charMap; others use CharClass's mapping or stay unchanged. With
	 * no charMap the limit is 0, so charMap is never indexed.
	 */
	private char mapChar(char ch, int limit)
	{
		if (ch < limit)
		{
			return charMap[ch];
		}
		else
		{
			if (CharClass.hasMapping(ch))
			{
				return CharClass.mapping(ch);
			}
			else
			{
				return ch;
			}
		}
	}

	/**
	 * Lazily builds charMap: 256 one-byte entries, or charCount entries for unicode, two bytes
	 * each when sortFlagsMode is 0. It then compares the mapped chars pair by pair, skipping any
	 * that map to 0.
	 */
	private final int compareWithTable(char[] key1, char[] key2)
	{
		if (charMap == null)
		{
			CollatorData self = this;
			if (charTableOffset <= 0)
			{
				self.charMap = null;
			}
			else
			{
				int tableSize = 256;
				if (self.unicodeFlag)
				{
					tableSize = self.charCount;
				}
				long entryWidth = ((self.unicodeFlag) && (self.sortFlagsMode == 0)) ? 2L : 1L;
				// Falls back to an empty map when the entries would pass the data end. For
				// example, offset 100 with 1000 two-byte entries needs 2104 bytes.
				if ((tableSize < 0) || (self.charTableOffset + 4L + entryWidth * tableSize > self.data.length))
				{
					tableSize = 0;
				}
				self.charMap = new char[tableSize];
				self.setPosition(self.charTableOffset + 4);
				if ((self.unicodeFlag) && (self.sortFlagsMode == 0))
				{
					try
					{
						for (int i = 0; i < tableSize; i++)
						{
							self.charMap[i] = (char) self.readShort();
						}
					}
					catch (EOFException e)
					{
						self.charMap = null;
					}
				}
				else
				{
					try
					{
						for (int i = 0; i < tableSize; i++)
						{
							self.charMap[i] = (char) (((int) self.readByte()) & 0x00FF);
						}
					}
					catch (EOFException e)
					{
						self.charMap = null;
					}
				}
			}
		}
		int tableSize = 0;
		if (charMap != null)
		{
			tableSize = charMap.length;
		}
		int k1length = key1.length;
		int k2length = key2.length;
		boolean stop = false;
		char currA = 0x0000;
		char currB = 0x0000;
		char currMap1 = 0x0000;
		char currMap2 = 0x0000;
		if ((k1length == 0) && (k2length == 0))
		{
			return 0;
		}
		int ia = 0;
		int ib = 0;
		// Leading chars that map to 0 are skipped on both sides, as they are after each compared
		// pair.
		while ((ia < k1length) && (mapChar(key1[ia], tableSize) == 0x0000))
		{
			ia++;
		}
		while ((ib < k2length) && (mapChar(key2[ib], tableSize) == 0x0000))
		{
			ib++;
		}	
		while ((ia < k1length) && (ib < k2length) && (!stop))
		{
			currA = key1[ia];
			currB = key2[ib];
			currMap1 = mapChar(currA, tableSize);
			currMap2 = mapChar(currB, tableSize);
			stop = (currMap1 != currMap2);
			ia++;
			ib++;
			while ((ia < k1length) && (mapChar(key1[ia], tableSize) == 0x0000))
			{
				ia++;
			}
			while ((ib < k2length) && (mapChar(key2[ib], tableSize) == 0x0000))
			{
				ib++;
			}
		}
		// With no mismatch, the key that ran out first sorts first. For example, "ab" against
		// "abc" gives -1.
		if (!stop)
		{
			boolean endA = (ia >= k1length);
			boolean endB = (ib >= k2length);
			if (endA && endB)
			{
				return 0;
			}
			else if (endA)
			{
				return -1;
			}
			else if (endB)
			{
				return 1;
			}
			else
			{
				return 0;
			}
		}
		else
		{
			// At a mismatch, a char inside the table range sorts before one outside it, whatever
			// their mapped values. For example, 'a' against U+4E00 with 256 entries gives -1.
			if ((currA < tableSize) && (currB >= tableSize))
			{
				return -1;
			}
			else if ((currA >= tableSize) && (currB < tableSize))
			{
				return 1;
			}
			if (currMap1 < currMap2)
			{
				return -1;
			}
			else
			{
				return 1;
			}
		}
	}

	/**
	 * Non-unicode data without a char table uses raw char order. Otherwise a table tie, such as
	 * keys that differ only in chars mapping to 0, is broken by raw order when secondaryFlag is
	 * nonzero.
	 */
	final int compareKeys(char[] key1, char[] key2)
	{
		if (!unicodeFlag && charTableOffset == 0)
		{
			return compareRaw(key1, key2);
		}
		int comp;

		if ((comp = compareWithTable(key1, key2)) != 0)
		{
			return comp;
		}
		if (secondaryFlag != 0)
		{
			return compareRaw(key1, key2);
		}
		return comp;
	}

	/**
	 * Compares by char code, and a proper prefix sorts first. For example, "abd" against "abc"
	 * gives 1 and "ab" against "abc" gives -1.
	 */
	private static int compareRaw(char[] key1, char[] key2)
	{
		int i = 0;
		int k1length = key1.length;
		int k2length = key2.length;
		while (i < k1length)
		{
			if ((i >= k2length) || (key1[i] != key2[i]))
			{
				break;
			}
			i++;
		}
		if (i >= k1length)
		{
			if (i >= k2length)
			{
				return 0;
			}
			else
			{
				return -1;
			}
		}
		else
		{
			if (i >= k2length)
			{
				return 1;
			}
			else
			{
				if (key1[i] < key2[i])
				{
					return -1;
				}
				else
				{
					return 1;
				}
			}
		}
	}

	/**
	 * Uses charMap when a comparison has built it, else maps every char through CharClass. Returns
	 * the length through the last char whose mapping is not 0. Example: "ab" followed by one
	 * ignored char gives 2.
	 */
	public final int getPrefixLength(char[] chars)
	{
		char ch;
		int result = 0;
		int tableSize = charMap == null ? 0 : charMap.length;
		for (int i = 0; i < chars.length; i++)
		{
			char mapped = 0;
			if ((ch = chars[i]) < tableSize)
			{
				mapped = charMap[ch];
			}
			else if (CharClass.hasMapping(ch))
			{
				mapped = CharClass.mapping(ch);
			}
			if (mapped != 0)
			{
				result = i+1;
			}

		}
		return result;
	}

	/**
	 * When sortCount is positive or the data is not unicode, each byte is widened to a char.
	 * Otherwise chars are mapped through byteToCharTable where it covers them.
	 */
	public final char[] decodeChars(byte[] data, int start, int length)
	{
		char[] result;
		if (byteToCharTable == null)
		{
			loadCharTable();
		}
		if (sortCount > 0)
		{
			result = new char[length];
			for (int i = 0; i < length; i++)
			{
				result[i] = (char)(data[i+start] & 0x00FF);
			}
		}
		else if (unicodeFlag)
		{
			if (sortFlagsMode != 0)
			{
				result = new char[length];
				for (int i = 0; i < length; i++)
				{
					int b = data[i + start] & 0x00FF;
					result[i] = (byteToCharTable != null) && (b < byteToCharTable.length) ? byteToCharTable[b] : (char) b;
				}
			}
			else
			{
				result = CharClass.decodeString(data, start, length).toCharArray();
				// Only the first length/2 decoded chars are remapped, for example 4 for 8 bytes;
				// chars outside the table's range stay as decoded.
				for (int j = 0; j < length/2; j++)
				{
					if ((byteToCharTable != null) && (result[j] < byteToCharTable.length))
					{
						result[j] = byteToCharTable[result[j]];
					}
				}
			}
		}
		else
		{
			result = new char[length];
			for (int i = 0; i < length; i++)
			{
				result[i] = (char)(data[i + start] & 0x00FF);
			}
		}
		return result;
	}
}
