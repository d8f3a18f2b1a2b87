package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * In-memory record file. records holds bodies in file order. idIndex maps each unique ID to a
 * shared one-element int[] position, which is shifted in place when records are inserted or
 * removed.
 */
public final class RecordFile {

	private final String name;
	private final FileStorage storage;
	private final String title;
	private final String creator;
	private final RecordComparator comparator;

	private int nextId;
	private final Hashtable idIndex;
	private final Vector records;
	private boolean dirty;

	public RecordFile(FileStorage storage, String name, String title,
			String creator, RecordComparator comparator) {
		this.name = name;
		this.storage = storage;
		this.title = title;
		this.creator = creator;
		this.comparator = comparator;

		this.records = new Vector();
		this.idIndex = new Hashtable();

		PdbReader reader = null;

		// Open the existing record store for reading; flag if missing
		boolean openFailed = false;
		// A missing or unopenable file leaves an empty store marked dirty, so the first save
		// creates it.
		try {
			reader = this.storage.openBook(this.name);
			if (reader == null) {
				openFailed = true;
			}
		} catch (Throwable t) {
			openFailed = true;
		}
		if (openFailed) {
			dirty = true;
			return;
		}

		// Attempt to parse the file header and all records
		boolean parseFailed = false;
		try {
			load(reader);
		} catch (Throwable t) {
			parseFailed = true;
		}
		if (parseFailed) {
			dirty = true;
		}

		reader.close();
	}

	private void load(PdbReader reader) {
		// A title or tag mismatch marks the store dirty so save rewrites the header; any exception
		// while reading clears all records.
		dirty = false;

		try {
			byte[] header = reader.getHeader();

			// Validate the database title: a null-padded string in bytes
			// 0–31 of the header, read up to the first null byte and trimmed.
			int i;
			for (i = 0; header[i] != 0 && i < 32; i++) {
			}
			String nameStr = new String(header, 0, i).trim();
			if (!title.equals(nameStr)) {
				dirty = true;
			}

			// Validate the 4-byte tag at byte offset 60.
			String creatorStr = new String(header, 60, 4);
			if (!creator.equals(creatorStr)) {
				dirty = true;
			}

			// Next-record-ID counter (4-byte big-endian, byte offset 68).
			nextId = (header[68] << 24)
					+ ((header[69] & 0xFF) << 16)
					+ ((header[70] & 0xFF) << 8)
					+ (header[71] & 0xFF);

			int pageCount = FileHeader.getRecordCount(header);

			// Pre-size the records vector.
			records.ensureCapacity(pageCount);

			// Walk the page directory, which starts at offset 78. Each
			// entry is 8 bytes:
			//   bytes 0-3 : record offset (not used here)
			//   bytes 5-7 : 24-bit unique ID (big-endian)
			//
			// The ID is a key in idIndex, mapped to a one-element int[]
			// holding the record index; the record body is appended to
			// records.
			for (int page = 0; page < pageCount; page++) {
				// One-element int array is used as a mutable index holder.
				int[] index = new int[1];
				index[0] = page;

				// Extract the 24-bit unique ID from the directory entry.
				int pos = 78 + (page * 8) + 5;
				int uniqueId = ((header[pos++] & 0xFF) << 16)
						+ ((header[pos++] & 0xFF) << 8)
						+ (header[pos] & 0xFF);
				Integer key = new Integer(uniqueId);

				idIndex.put(key, index);

				records.addElement(reader.getRecord(page));
			}
		} catch (Exception e) {
			clearRecords();
		}
	}

	private void clearRecords() {
		records.removeAllElements();
		idIndex.clear();
		nextId = 0;
	}

	public final void discard() {
		dirty = true;
		clearRecords();
	}

	public final int recordCount() {
		return records.size();
	}

	public final byte[] getRecord(int index) {
		return (byte[]) records.elementAt(index);
	}

	/**
	 * An unknown id makes idIndex.get return null, and the dereference throws.
	 */
	public final byte[] getRecordById(int id) {
		int[] index = (int[]) idIndex.get(new Integer(
				id));
		return (byte[]) records.elementAt(index[0]);
	}

	/**
	 * Linear scan of all IDs; -1 when none maps to the index.
	 */
	public final int idForIndex(int pageIndex) {
		Enumeration keys = idIndex.keys();
		while (keys.hasMoreElements()) {
			Integer key = (Integer) keys.nextElement();
			int[] index = (int[]) idIndex.get(key);
			if (index[0] == pageIndex) {
				return key.intValue();
			}
		}
		return -1;
	}

	public final void removeById(int id) {
		int[] index = (int[]) idIndex.get(new Integer(id));

		// Later positions shift down by one to match the vector. Example: removing index 2 of 5
		// turns the stored 3 and 4 into 2 and 3.
		records.removeElementAt(index[0]);

		Enumeration indexEntries = idIndex.elements();
		while (indexEntries.hasMoreElements()) {
			int[] entry = (int[]) indexEntries
					.nextElement();
			if (entry[0] > index[0]) {
				entry[0]--;
			}
		}

		idIndex.remove(new Integer(id));
	}

	public final void setRecord(byte[] data, int index) {
		dirty = true;
		records.setElementAt(data, index);
	}

	public final void setRecordById(byte[] data, int id) {
		dirty = true;
		int[] index = (int[]) idIndex.get(new Integer(
				id));
		records.setElementAt(data, index[0]);
	}

	public final int addRecord(byte[] data) {
		dirty = true;

		int numbers;

		if (comparator == null) {
			numbers = records.size();
		} else {
			// Insert before the first record that compares greater
			for (numbers = 0; numbers < records.size()
					&& comparator.compareHeaders((byte[]) records.elementAt(numbers), data) < 1;
					numbers++) {
			}

			// Existing positions at or after the insert point move up before the new mapping is
			// added.
			Enumeration mappings = idIndex.elements();
			while (mappings.hasMoreElements()) {
				int[] existing = (int[]) mappings
						.nextElement();
				if (existing[0] >= numbers) {
					existing[0]++;
				}
			}
		}

		// Insert and index the new record
		records.insertElementAt(data, numbers);
		int[] assigned = new int[1];
		assigned[0] = numbers;
		// IDs come from nextId in sequence; the returned value is the one just assigned.
		idIndex.put(new Integer(nextId++), assigned);

		return nextId - 1;
	}

	public final boolean save() {
		if (dirty) {
			int newModDate, newCreateDate;
			newCreateDate = newModDate = (int) (System.currentTimeMillis() / 1000L);
			// 78 fixed bytes, 8 per directory entry, plus 2 bytes. Example: 3 records gives 104,
			// and the first record starts at byte 104.
			byte[] header = new byte[80
					+ (8 * records.size())];

			byte[] data;
			int startAt;
			int byteCount;
			// The title is cut to at most 32 bytes.
			if ((byteCount = (data = title
					.getBytes()).length) > 32) {
				startAt = 32;
			} else {
				startAt = byteCount;
			}

			System.arraycopy(data, 0, header, 0, startAt);

			int i2;
			int i3 = i2 = 0;
			// Modification and creation times are both set to the current time in seconds.
			header[36] = (byte) (newModDate >> 24);
			header[37] = (byte) (newModDate >> 16);
			header[38] = (byte) (newModDate >> 8);
			header[39] = (byte) newModDate;
			header[40] = (byte) (newCreateDate >> 24);
			header[41] = (byte) (newCreateDate >> 16);
			header[42] = (byte) (newCreateDate >> 8);
			header[43] = (byte) newCreateDate;

			System.arraycopy(creator
					.getBytes(), 0, header, 60, 4);

			System.arraycopy("MOBI"
					.getBytes(), 0, header, 64, 4);

			header[68] = (byte) (nextId >> 24);
			header[69] = (byte) (nextId >> 16);
			header[70] = (byte) (nextId >> 8);
			header[71] = (byte) nextId;
			int num = records.size();
			// The record count is stored in 16 bits at bytes 76–77.
			header[76] = (byte) (num >> 8);
			header[77] = (byte) num;

			// Walk the ID index and write each 24-bit key into the
			// page directory. Each directory entry is 8 bytes; the
			// ID occupies bytes 5–7, so we write the three low bytes
			// of cKey at offset 78 + pageIndex*8 + 5.
			for (Enumeration keys = idIndex.keys();
					keys.hasMoreElements();) {
				Integer key = (Integer) keys.nextElement();
				int cKey = key.intValue();

				int[] index = (int[]) idIndex.get(key);
				int offset = 78 + (index[0] << 3) + 5;
				header[offset++] = (byte) (cKey >> 16);
				header[offset++] = (byte) (cKey >> 8);
				header[offset] = (byte) cKey;
			}

			// Write each directory entry's 4-byte record offset.
			i2 = 78;
			// The first record's data starts after the entire header.
			i3 = header.length;

			// Each entry is the running sum of all preceding record
			// lengths, representing that record's start position in file.
			for (int i = 0; i < num; i++) {
				// Example: with 2 records of 10 and 20 bytes, the header is 96 bytes, so the
				// offsets written are 96 and 106.
				header[i2++] = (byte) (i3 >> 24);
				header[i2++] = (byte) (i3 >> 16);
				header[i2++] = (byte) (i3 >> 8);
				header[i2++] = (byte) i3;
				// Skips bytes 4–7; the ID was already written at 5–7, and byte 4 stays zero.
				i2 += 4;

				i3 += ((byte[]) records
						.elementAt(i)).length;
			}

			// Without a writer the save fails.
			FileWriter writer;
			if ((writer = storage.createDataFile(name, header))
					== null) {
				// dirty stays set, so a later save tries again.
				return false;
			}

			int size = this.records.size();
			for (i3 = 0; i3 < size; i3++) {
				byte[] record
						= (byte[]) this.records
								.elementAt(i3);

				writer.write(record);
			}

			writer.close();

			dirty = false;
		}

		return true;
	}
}
