package unnamed;

import java.io.EOFException;

/**
 * Sorted key table read from a byte array.
 * <br><code>
 * <b>header</b> := sign_header, int(headerLength), int(keyType), int, int,
 *     int(baseOffset), int(entryCount)
 * <br><b>index</b> (at baseOffset) := sign_table, short[entryCount] (key positions)
 * <br><b>key</b> := size, bytes[size]
 * <br><b>size</b> := 2 bytes when keyType is 3, else 1 byte
 */
class LookupTable extends ByteReader {
	/**
	 * The header must start with this value, and baseOffset must point at TABLE_MAGIC.
	 */
	private static int HEADER_MAGIC = 0x494E4458;
    private static int TABLE_MAGIC = 0x49445854;

    protected static int KEY_MAGIC = 0x4C494754;
    protected static int VALUE_MAGIC = 0x4F524454;

	int headerLength;
	/** Key packing type */
	int keyType;

	private int baseOffset;
	protected int entryCount;

	LookupTable(final byte[] data) {
		super(data, true);
	}

    protected boolean readHeader() {
        // Fewer than 8 bytes can't hold the magic and header length.
        if ((data == null) || (data.length < 8)) {
            return false;
        }

        setPosition(0); // start always at zero offset
		try {
            if (readInt() != HEADER_MAGIC) {
                return false;
            }

            headerLength = readInt();
        } catch (EOFException eh) {
            // go on with what was read
        }

        // On a short array, fields not read keep their previous values, and the check at
        // baseOffset decides the result.
        try {
			keyType = readInt();
			readInt();
			readInt();
			baseOffset = readInt(); // offset of the index table
            entryCount = readInt();
		} catch (EOFException eh) {
            // go on with what was read
        }

		setPosition(baseOffset);
		try {
            if (readInt() != TABLE_MAGIC) {
                return false;
            }
		} catch (EOFException eh) {
            return false;
        }

		return true;
	}

	final int getEntryCount() {
		return entryCount;
	}

	/** Index of the matching key, or of the insertion point when none matches */
	final int binarySearch(final char[] p, final CollatorData base)
		throws EOFException {
		// Returns -1 when there are no entries. Otherwise it returns the matching index, or 0 when
		// the key sorts before the first entry and entryCount when it sorts after the last.
		if ((data == null) || (entryCount <= 0)) {
			return -1;
		}
		int value, pos1, pos2;
		int cmp;
		boolean found;

		pos1 = 0;
		pos2 = entryCount - 1;
		value = pos2 >> 1;

		found = false;
		while (!found) {
			cmp = compareAt(p, value, base);
			if (cmp == 0) {
				found = true;
				continue;
			}

			if (cmp < 0) {
				pos2 = value;
			} else {
				pos1 = value;
			}

			value = (pos1+pos2) >> 1;
			if ((value != pos1) && (value != pos2)) {
				continue;
			}

			if (pos1 == 0) {
				if (compareAt(p, pos1, base) <= 0) {
					return 0;
				}
			}
			if ((pos2 == (entryCount-1)) &&
					(compareAt(p, pos2, base) > 0)) {
				return pos2+1;
			}

			return pos2;
		}

		return value;
    }

	public final int compareAt(final char[] p, final int idx, final CollatorData base)
		throws EOFException {
		final Cursor c;
		c = getEntry(idx, base.keyType);
		return base.compareKeys(p, base.decodeChars(getData(), c.x, c.y));
	}

	/** Position and length of the key bytes of an entry */
	private final Cursor getEntry(final int entry, final int keyType)
		throws EOFException {
		final int wordPos;
		final int keyPos;

		// Index words follow the 4-byte magic, 2 bytes each; with baseOffset 100, entry 3 is read
		// at 110. Positions are unsigned 16-bit, so keys must start within the first 65536 bytes.
		wordPos = 4 + baseOffset + (entry << 1);
		setPosition(wordPos);

		keyPos = 0xFFFF&readShort();
		setPosition(keyPos);
		// Returns x = first key byte and y = key length. The length is 2 bytes for key type 3 and
		// 1 byte otherwise.
		if (keyType == 3) {
			return new Cursor(this, keyPos+2, 0xFFFF&readShort());
		}

		return new Cursor(this, keyPos+1, 0xFF&readByte());
	}

	final int getEntryEnd(final int basePos) throws EOFException {
		final Cursor c;
		c = getEntry(basePos, keyType);
		return c.x+c.y;
	}

	final String readString(final int entryDecl, final CollatorData base)
		throws EOFException {
		final Cursor c;
		// Uses the caller's key type, while getEntryEnd uses this table's.
		c = getEntry(entryDecl, base.keyType);
		// Sorted data is decoded through the collator, Unicode data directly, and anything else by
		// code page.
		if (base.sortCount > 0) {
			return decodeText(base.decodeBytes(getData(), c.x, c.y), base);
		}
		if (base.unicodeFlag) {
			return base.decodeString(getData(), c.x, c.y);
		}

		final byte[] bytes = new byte[c.y];
		System.arraycopy(getData(), c.x, bytes, 0, c.y);
		return decodeText(bytes, base);
	}		

	private static String decodeText(final byte[] bytes, final CollatorData base) {
		return CharClass.decode(bytes, 0, bytes.length, base.codePage);
	}
}
