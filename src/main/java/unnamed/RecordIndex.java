/*
 * Keeps range records for one book in a record store. Each entry is a RecordHeader record that
 * points by id at a data record and at optional key and value text records. The constructor checks
 * record 0 or rebuilds it, and keeps a copy in header; getLow, getHigh, getPayload and
 * updateHeader read or write that copy. findRecords scans entries by range. insertRecord and
 * mergeAndAdd first delete or trim overlapping entries of the same type, then write the new parts
 * and the entry record, and save. If any of that fails, they remove the parts again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Record store holding the paragraph records of a book; its label ends
 * with '_PAR'. Record 0 is a header with the book's unique id, the low and high
 * values and the id of a payload record.
 */
public final class RecordIndex extends ListProvider {
	private final RecordFile store;

    private byte[] header = null;

    /** Opens the store and checks its header, rebuilding it when unusable */
    private RecordIndex(FileStorage owner, final String mbpPath,
			int uniqueId, String label) {
		// Truncating to 27 characters keeps the label, with its four-character suffix, at no more
		// than 31 characters.
		if (label.length() > 27) {
			label = label.substring(0, 27);
		}
		label = label+"_PAR";

		store = new RecordFile(owner, mbpPath, label, "BPAR", new RecordComparator());

		// A store that is empty, has a bad header or belongs to another book is wiped by reset, so
		// every record in it is lost.
		if ((store.recordCount() > 0) && checkHeader(uniqueId)) {
			return; // header is valid
		}

		reset(uniqueId);
    }

	public RecordIndex(FileStorage owner, String bookPath, String databaseName, int uniqueId)
	{
		this(owner, owner.mbpPathFor(bookPath), uniqueId, databaseName);
	}

	private boolean checkHeader(int uniqueId) {
		try {
			header = store.getRecord(0);

			final ByteReader scanner;
			scanner = new ByteReader(header, true);
			if (scanner.readInt() != 0x42504152) {
				return false;
			}
	
			{
				final int lgf = scanner.readInt();
				// A header counts as short when its length field is below the 56 written by
				// createHeader, or when it has fewer than 64 bytes.
				if ((lgf < 56) || (header.length < 64)) {
					// upgrade a short header, filling the rest with defaults
					final byte[] o = createHeader(uniqueId);
					// The length field counts the bytes after the first eight, so lgf+8 is the
					// stored size, capped at the real array size. Example: a 40-byte record with
					// lgf 32 keeps bytes 0 to 39, and bytes 40 to 63 come from a fresh header.
					final int l = (lgf+8) > header.length ? header.length:
											(lgf+8);
					final byte[] n = new byte[64];
	
					System.arraycopy(header, 0, n, 0, l);
					System.arraycopy(o, l, n, l, o.length-l);
					store.setRecordById(n, 0);
					header = n;
				}
			}

			// The int at byte 32 holds the unique id of the book the store was built for. A different id
			// makes the caller discard the store.
			if (getUniqueId() != uniqueId) {
				return false;
			}
		} catch (Exception eh) {
			// Any failure, such as a missing record 0 or a header too short to read, is reported
			// as invalid so the caller rebuilds the store.
			return false;
		}

		return true;
	}

	/** Retrieve all records intersecting the given range (no limit when highLimit is -1) */
	public final FontInfo[] findRecords(int lowLimit, int highLimit) {
		final FontInfo[] result;
		int k;
		final Vector v;
		final boolean unbounded;

		v = new Vector();
		unbounded = highLimit == -1;

		try {
			k = store.recordCount();

			// Scans record indexes from the last one down to 0. The result is reversed at the end,
			// so callers get ascending index order.
			for (int kj = k; kj > 0;) {
				int flags;
				final RecordHeader rh;
				--kj;
				rh = new RecordHeader(store.getRecord(kj));
				flags = rh.getType();
				// Skips records with type bits outside 0x107. When bounded, a record is kept only
				// if start < highLimit and end >= lowLimit.
				if (((flags&0x107) != flags) ||
						(!unbounded &&
						((rh.getStartPos() >= highLimit) ||
						 (rh.getEndPos() < lowLimit)))) {
					continue;
				}

				final int idx = store.idForIndex(kj);
				String q = null;
				String s = null;
				int ref;

				if ((ref = rh.getKeyIndex()) != -1) {
					q = decodeString(store.getRecordById(ref));
				}
				if ((ref = rh.getValueIndex()) != -1) {
					s = decodeString(store.getRecordById(ref));
				}

				// Entries with neither key nor value text are left out of the result.
				if ((q == null) && (s == null)) {
					continue;
				}

				v.addElement(new FontInfo(idx, rh, q, s, readData(idx)));
			}
		} catch (QueryException nfe) {
			// stop and keep what was found
		} catch (Exception eh) {
			reset(getUniqueId());
			return new FontInfo[0];
		}

		result = new FontInfo[k = v.size()];
		for (int kj = 0; kj < k; kj++) {
			result[kj] = (FontInfo) v.elementAt(k-1-kj);
		}

		return result;
	}

	public final FontInfo[] getItems() {
		return findRecords(0, -1);
	}

	public final byte[] getPayload() {
		final int idx;
		// The int at byte 20 is the payload record id, or -1 when none has been stored.
		if ((idx = ByteReader.readIntAt(header, 5*4, true)) != -1) {
			return store.getRecordById(idx);
		}

		return null;
	}

	// header accessors
    public final int getLow() { return ByteReader.readIntAt(header, 3*4, true); }
    public final int getHigh() { return ByteReader.readIntAt(header, 4*4, true); }

	private int getUniqueId() {
		return ByteReader.readIntAt(header, 8*4, true);
	}

	private static byte[] createHeader(int uniqueId) {
		final byte[] result;
		final ByteArrayOutputStream bs;
		final DataOutputStream ds;

		bs = new ByteArrayOutputStream();
		ds = new DataOutputStream(bs);

		try {
			// Layout: magic, length, -1, low at 12, high at 16, payload id at 20, unique id at
			// 32, time stamp at 36.
			ds.writeInt(0x42504152); // "BPAR"
			ds.writeInt(8*7); // length
			ds.writeInt(-1);
			ds.writeInt(0); // low
			ds.writeInt(1); // high
			ds.writeInt(-1); // payload record id
			ds.writeInt(-1);
			ds.writeInt(127);
			ds.writeInt(uniqueId);
			// Addition binds tighter than XOR, so the value written is (minutes + 0x00BACACA) ^
			// 0xDEADBEEF.
			ds.writeInt((int) (System.currentTimeMillis()/60000L) +
							0x00BACACA^0xDEADBEEF); // masked time stamp in minutes
			ds.writeInt(-1);
			ds.writeInt(-1);
			ds.writeInt(-1);
			ds.writeInt(-1);
			ds.writeInt(0);
			ds.writeInt(0);
		} catch (IOException eh) {
			// ignored
		}

		result = bs.toByteArray();
		return result;
	}

	/** Discard the store content and write a new header */
	private void reset(int uniqueId) {
		store.discard();
		// The new header also replaces the cached copy, so the accessors read the fresh values at
		// once.
		store.addRecord(header = createHeader(uniqueId));
	}

	public final FontInfo addRecord(int start, int revision, String displayName, byte[] data) {
		// A type-1 record covers a single position, with no key text and a fill color of 0.
		return insertRecord(start, start, start, revision, null, displayName, data, 0, 1);
	}

	public final FontInfo addPair(int start, int end, int depth, String keyText, String valueText, byte[] data) {
		return insertRecord(start, end, start, depth, keyText, valueText, data, 32, 2);
	}

	/** Add a new record, replacing or merging overlapping records of the same type */
	private FontInfo insertRecord(int start, int end, int position, int revision, String keyText, String valueText, byte[] data, int fillColor, int flags) {
		final FontInfo[] olds;

		// Type-1 records cover one position, and findRecords keeps only records that start below
		// its high limit. Example: for start 7, a high limit of 7 would miss a record at 7, but 8
		// finds it.
		if (flags == 1) {
			olds = findRecords(start, end+1);
		} else {
			olds = findRecords(start, end);
		}

		for (int j = 0; j < olds.length; ++j) {
			// A type-1 record at exactly the same position is deleted, so the new record replaces
			// it.
			if ((flags == 1) && (flags == olds[j].getDepth())) {
				if ((olds[j].getWidth() == start) && (olds[j].getHeight() == end)) {
					isAccepted(olds[j]);
				}
			} else if ((flags == 2) && (flags == olds[j].getDepth())) {
				final int ws = olds[j].getWidth();
				final int hs = olds[j].getHeight();

				// When one range contains the other, the old record is simply deleted.
				if (((ws <= start) && (hs >= end)) ||
					((ws >= start) && (hs <= end))) {
					isAccepted(olds[j]);
				} else if (olds[j].getFlags() == fillColor) {
					if (ws <= start) {
						start = ws;
						keyText = olds[j].getDisplayName() + keyText;
					} else {
						end = hs;
						keyText = keyText + olds[j].getDisplayName();
					}
					isAccepted(olds[j]);
				} else {
					// Otherwise the old record is cut back to its part outside the new range and
					// reinserted by a recursive call, which runs its own overlap pass over that
					// smaller range.
					final int left, right;

					if (ws <= start) {
						left = ws;
						right = start;
					} else {
						left = end;
						right = hs;
					}

					insertRecord(left, right, olds[j].getOffset(),
							olds[j].getSize(), olds[j].getDisplayName(),
							olds[j].getTitle(), getRecordData(olds[j]),
							olds[j].getFlags(), olds[j].getDepth());
					isAccepted(olds[j]);
				}
			}
		}

		byte[] keyBytes = null;
		if (keyText != null) {
			keyBytes = encodeString(keyText);
		}
		byte[] valueBytes = null;
		if (valueText != null) {
			valueBytes = encodeString(valueText);
		}

		// The record is refused if a text fails to encode, if both texts are null, or if data is
		// null. Overlapping records have already been deleted by this point.
		if (((valueText != null) && (valueBytes == null)) ||
				((keyText != null) && (keyBytes == null)) ||
				((valueText == null) && (keyText == null)) ||
				(data == null)) {
			return null;
		}

		// Parts are written before the entry record, so the entry can hold their ids.
		final int dataId = store.addRecord(data);
		final RecordHeader rh;
		rh = new RecordHeader(start, end, position, revision, fillColor, flags);
		rh.setDataIndex(dataId);

		int keyId = -1;
		if (keyText != null) {
			keyId = store.addRecord(keyBytes);
			rh.setKeyIndex(keyId);
		}

		int valueId = -1;
		if (valueText != null) {
			valueId = store.addRecord(valueBytes);
			rh.setValueIndex(valueId);
		}

		final byte[] packed;
		if ((packed = rh.toBytes()) == null) {
			store.removeById(dataId);
			if (valueId > 0) {
				store.removeById(valueId);
			}
			if (keyId > 0) {
				store.removeById(keyId);
			}
			return null;
		}

		final int id = store.addRecord(packed);
		if (!store.save()) {
			// roll back everything written for this record
			store.removeById(dataId);
			if (valueId > 0) {
				store.removeById(valueId);
			}
			if (keyId > 0) {
				store.removeById(keyId);
			}
			store.removeById(id);
			return null;
		}

		return new FontInfo(id, rh, keyText, valueText, data);
	}

	/** Merge and add a new block and track within */
	public final FontInfo mergeAndAdd(int start, int end, int position, int revision, String displayName, byte[] data, int fillColor) {
		final int flags;
		// Packs the color with its bytes reversed above a low nibble of 0xf. Example: 0x112233
		// becomes 0x3322110F. This value is passed to insertRecord as its fillColor.
		flags = 0xf |
						((fillColor&0x00ff) << 24) |
						((fillColor&0x00ff00) << 8)|
						((fillColor&0x00ff0000) >>> 8);
		final FontInfo[] olds = findRecords(start, end);

		for (int j = 0; j < olds.length; ++j) {
			if (olds[j].getDepth() != 4) {
				continue;
			}

			{
				final int ws = olds[j].getWidth();
				final int hs = olds[j].getHeight();
	
				// True only when neither range contains the other, so this branch handles partial
				// overlaps. Type-4 records contained either way fall through and are deleted.
				if (((ws > start) || (hs < end)) &&
					((ws < start) || (hs > end))) {
					// partial overlap: merge with the same color, else keep the outside part

					if (olds[j].getColor() == fillColor) {
						if (ws > start) {
							end = hs;
							displayName = displayName + olds[j].getDisplayName();
						} else {
							start = ws;
							displayName = olds[j].getDisplayName() + displayName;
						}
					} else {
						int left = ws, right = hs;

						if (ws > start) {
							left = end;
						} else {
							right = start;
						}

						insertRecord(left, right, olds[j].getOffset(),
								olds[j].getSize(),
						 olds[j].getDisplayName(), null,
							getRecordData(olds[j]), olds[j].getFlags(), 4);
					}

					isAccepted(olds[j]);
 				} else {
					isAccepted(olds[j]);
				}
			}
		}

		return insertRecord(start, end, position, revision,
					displayName, null, data, flags, 4);
	}

	public final boolean matchesQuery(FontInfo mbd, String displayName) {
		int pref;

		try {
			final RecordHeader rh;
			rh = new RecordHeader(store.getRecordById(mbd.getIndex()));
			// The value text is preferred; the key text is renamed only when there is no value
			// record.
			if ((pref = rh.getValueIndex()) < 0) {
				pref = rh.getKeyIndex();
			}

			// Id 0 holds the header, so only positive ids can name a text record.
			if (pref <= 0) {
				return false;
			}

			store.setRecordById(encodeString(displayName), pref);
			mbd.setTitle(displayName);
		} catch (QueryException nfe) {
			return false;
		}

		return true;
	}

	/** Discard an existing record */
	public final boolean isAccepted(FontInfo mbd) {
		return deleteRecord(mbd.getIndex());
	}

	/**
	 * Delete record and the records it refers to (header <i>must</i> be valid)
	 */
	private boolean deleteRecord(int idx) {
		// Referenced records are removed first and the entry record last. If an exception occurs
		// partway, some parts may already be gone when false is returned.
		try {
			int ref;
			final RecordHeader rh;

			rh = new RecordHeader(store.getRecordById(idx));
			if ((ref = rh.getKeyIndex()) != -1) {
				store.removeById(ref);
			}
			if ((ref = rh.getValueIndex()) != -1) {
				store.removeById(ref);
			}
			if ((ref = rh.getDataIndex()) != -1) {
				store.removeById(ref);
			}
		
			if ((ref = rh.getExtraIndex1()) != -1) {
				store.removeById(ref);
			}
			if ((ref = rh.getExtraIndex2()) != -1) {
				store.removeById(ref);
			}
			if ((ref = rh.getExtraIndex3()) != -1) {
				store.removeById(ref);
			}
			if ((ref = rh.getExtraIndex4()) != -1) {
				store.removeById(ref);
			}
		
			store.removeById(idx);
		} catch (Exception eh) {
			return false;
		}

		return true;
	}

	public final byte[] getRecordData(FontInfo mbd) {
		return readData(mbd.getIndex());
	}

	private byte[] readData(int ref) {
		final RecordHeader rh;

		try {
			rh = new RecordHeader(store.getRecordById(ref));
		} catch (Exception eh) {
			// An entry that cannot be read yields null instead of an exception.
			return null;
		}

		return store.getRecordById(rh.getDataIndex());
	}

	private static String decodeString(final byte[] p) throws IOException {
		final ByteReader ds;
		ds = new ByteReader(p, true);

		// The text record format is the magic, a byte count, then the characters. The magic check
		// rejects records of any other kind.
		if (ds.readInt() != 0x44415441) {
			throw new IOException("record not good formated");
		}

		final int copySize = ds.readInt();
		return ds.readEncodedString(copySize);
	}

	/** Helper to encode string, returns null on failure */
	private static byte[] encodeString(String s) {
		final int l = s.length();
		// Each char takes two bytes, so "ab" gives a 12-byte record whose length field is 4.
		final int copySize = 8 + (l << 1);
		final ByteArrayOutputStream bs = new ByteArrayOutputStream(copySize);
		final DataOutputStream ds = new DataOutputStream(bs);

		try {
			ds.writeInt(0x44415441); // DATA
			ds.writeInt(copySize-8);
			for (int ki = 0; ki < l; ++ki) {
				ds.writeChar(s.charAt(ki));
			}

			return bs.toByteArray();
		} catch (IOException eh) {
			// fall through to null
		}

		return null;
	}

	public final boolean updateHeader(int low, int high, byte[] tombdata) {
		// Without payload data, only pending changes are saved; low, high and the time stamp stay
		// unchanged.
		if (tombdata == null) {
			return store.save();
		}

		int id;
		store.recordCount();

		// An existing payload record is overwritten in place. Otherwise a new one is added and its
		// id is stored at byte 20.
		if ((id = ByteReader.readIntAt(header, 5*4, true)) != -1) {
			store.setRecordById(tombdata, id);
		} else {
			id = store.addRecord(tombdata);
			ByteReader.writeIntAt(header, 5*4, true, id);
		}

		ByteReader.writeIntAt(header, 3*4, true, low);
		ByteReader.writeIntAt(header, 4*4, true, high);

		{
			int now = (int) (System.currentTimeMillis() / 60000L);
			// masked time stamp in minutes
			ByteReader.writeIntAt(header, 9*4, true, now + 0x00BACACA ^ 0xDEADBEEF);
		}

		return store.save();
	}
}
