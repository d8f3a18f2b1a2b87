package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One "BKMK" annotation record of the .mbp store. Layout: magic, start, end, position,
 * revision, color, type (1 bookmark, 2 note, 4 highlight), then the ids of the data, key and
 * value records and four extra ids, -1 when unused.
 */
public final class RecordHeader {
	private static final int MAGIC = 0x424B4D4B; // "BKMK"
	private static final int SIZE = 14*4;

	private final int start;
	private final int end;
	private final int position;
	private final int revision;
	private final int color;
	private final int type;
	private int dataIndex = -1;
	private int keyIndex = -1;
	private int valueIndex = -1;
	private int extraIndex1 = -1;
	private int extraIndex2 = -1;
	private int extraIndex3 = -1;
	private int extraIndex4 = -1;

	/** Reads a packed record; anything but a whole BKMK record is refused */
	public RecordHeader(final byte[] data) throws QueryException {
		if ((data == null) || (data.length < SIZE) ||
				(ByteReader.readIntAt(data, 0, true) != MAGIC)) {
			throw new QueryException("not a BKMK record");
		}

		start = ByteReader.readIntAt(data, 1*4, true);
		end = ByteReader.readIntAt(data, 2*4, true);
		position = ByteReader.readIntAt(data, 3*4, true);
		revision = ByteReader.readIntAt(data, 4*4, true);
		color = ByteReader.readIntAt(data, 5*4, true);
		type = ByteReader.readIntAt(data, 6*4, true);
		dataIndex = ByteReader.readIntAt(data, 7*4, true);
		keyIndex = ByteReader.readIntAt(data, 8*4, true);
		valueIndex = ByteReader.readIntAt(data, 9*4, true);
		extraIndex1 = ByteReader.readIntAt(data, 10*4, true);
		extraIndex2 = ByteReader.readIntAt(data, 11*4, true);
		extraIndex3 = ByteReader.readIntAt(data, 12*4, true);
		extraIndex4 = ByteReader.readIntAt(data, 13*4, true);
	}

	public RecordHeader(int start, int end, int position, int revision, int color, int type) {
		this.start = start;
		this.end = end;
		this.position = position;
		this.revision = revision;
		this.color = color;
		this.type = type;
	}

	/** Packs the record, magic first; null on failure */
	public final byte[] toBytes() {
		final ByteArrayOutputStream bs = new ByteArrayOutputStream(SIZE);
		final DataOutputStream ds = new DataOutputStream(bs);

		try {
			ds.writeInt(MAGIC);
			ds.writeInt(start);
			ds.writeInt(end);
			ds.writeInt(position);
			ds.writeInt(revision);
			ds.writeInt(color);
			ds.writeInt(type);
			ds.writeInt(dataIndex);
			ds.writeInt(keyIndex);
			ds.writeInt(valueIndex);
			ds.writeInt(extraIndex1);
			ds.writeInt(extraIndex2);
			ds.writeInt(extraIndex3);
			ds.writeInt(extraIndex4);
		} catch (IOException eh) {
			return null;
		}

		return bs.toByteArray();
	}

	public final int getStartPos() { return start; }
	public final int getEndPos() { return end; }
	public final int getOffset() { return position; }
	public final int getRevision() { return revision; }
	/** Color, or 0 and 32 for bookmarks and notes */
	public final int getFlags() { return color; }
	/** Record type: 1 bookmark, 2 note, 4 highlight */
	public final int getType() { return type; }

	public final int getDataIndex() { return dataIndex; }
	public final void setDataIndex(int id) { dataIndex = id; }
	public final int getKeyIndex() { return keyIndex; }
	public final void setKeyIndex(int id) { keyIndex = id; }
	public final int getValueIndex() { return valueIndex; }
	public final void setValueIndex(int id) { valueIndex = id; }
	public final int getExtraIndex1() { return extraIndex1; }
	public final int getExtraIndex2() { return extraIndex2; }
	public final int getExtraIndex3() { return extraIndex3; }
	public final int getExtraIndex4() { return extraIndex4; }
}
