/*
 * Walks a fixed byte array with one shared cursor, reading and writing bytes, shorts, ints and
 * strings in the byte order chosen at construction. Sequential methods check bounds, throw
 * EOFException when too few bytes remain and advance the cursor. The static helpers and the
 * offset-taking string readers use an explicit position and leave the cursor alone. Strings go
 * through CharClass.decode with a numeric code page.
 */
package unnamed;

import java.io.EOFException;

public class ByteReader {
	/**
	 * The array is kept by reference, so writeBytes and writeInt change the caller's buffer, and
	 * getData returns this same array.
	 */
	protected final byte[] data;
	private int position = 0;
	private boolean bigEndian;

	public ByteReader(byte[] data, boolean bigEndian) {
		this.data = data;
		this.bigEndian = bigEndian;
	}

	public final int getPosition() {
		return this.position;
	}

	public final void setPosition(int pos) {
		this.position = pos;
	}

	public final byte[] getData() {
		return this.data;
	}

	public final int remaining() {
		return this.data.length - this.position;
	}

	public final byte getByteAt(int pos) {
		return this.data[pos];
	}

	public final boolean readBoolean() {
		return (this.data[position++]) != 0;
	}

	public final byte readByte() throws EOFException {
		if (position + 1 > this.data.length) {
			throw new EOFException(
					"this input stream reaches the end before reading one byte");
		} else {
			return this.data[position++];
		}
	}

	/**
	 * A negative length means everything left: with 10 bytes at position 3, readBytes(-1) copies 7
	 * bytes.
	 */
	public final byte[] readBytes(int length) throws EOFException {
		if (length < 0) {
			length = this.data.length - this.position;
		}
		if (this.position + length > this.data.length) {
			throw new EOFException(
					"this input stream reaches the end before reading "
							+ length + " bytes");
		}
		byte[] ret = new byte[length];
		System.arraycopy(this.data, this.position, ret, 0, length);
		this.position += length;
		return ret;
	}

	public final void writeBytes(byte[] b) throws EOFException {
		if (this.position + b.length > this.data.length) {
			throw new EOFException(
					"this input stream reaches the end before writing "
							+ b.length + " bytes");
		}
		System.arraycopy(b, 0, this.data, this.position, b.length);
		this.position += b.length;
	}

	public final short readShort() throws EOFException {
		if (this.position + 2 > this.data.length) {
			throw new EOFException(
					"this input stream reaches the end before reading two bytes");
		}
		short ret;
		if (this.bigEndian) {
			// The high byte needs no mask because the short cast keeps only 16 bits; bytes 0x12,
			// 0x34 give 0x1234 here and 0x3412 in the little-endian branch.
			ret = (short) (((data[this.position++] << 8)) + (this.data[this.position++] & 0xFF));
		} else {
			ret = (short) (((data[this.position++] & 0xFF)) + (this.data[this.position++] << 8));
		}
		return ret;
	}

	public final int readInt() throws EOFException {
		int ret;
		if (this.position + 4 > this.data.length) {
			throw new EOFException(
					"this input stream reaches the end before reading 4 bytes");
		}

		if (this.bigEndian) {
			// The top byte needs no mask since shifting by 24 pushes its sign-extended bits out of
			// the int; bytes 01 02 03 04 give 0x01020304.
			ret = ((this.data[this.position++]) << 24)
					+ ((this.data[this.position++] & 0xFF) << 16)
					+ ((this.data[this.position++] & 0xFF) << 8)
					+ (this.data[this.position++] & 0xFF);
		} else {
			ret = ((this.data[this.position++] & 0xFF))
					+ ((this.data[this.position++] & 0xFF) << 8)
					+ ((this.data[this.position++] & 0xFF) << 16)
					+ ((this.data[this.position++]) << 24);
		}

		return ret;
	}

	public final void writeInt(int val) throws EOFException {
		if (this.position + 4 > this.data.length) {
			throw new EOFException(
					"this input stream reaches the end before writing 4 bytes");
		}
		if (this.bigEndian) {
			this.data[this.position++] = (byte) (val >> 24);
			this.data[this.position++] = (byte) (val >>> 16);
			this.data[this.position++] = (byte) (val >>> 8);
			this.data[this.position++] = (byte) val;
			return;
		}
		this.data[this.position++] = (byte) val;
		this.data[this.position++] = (byte) (val >>> 8);
		this.data[this.position++] = (byte) (val >>> 16);
		this.data[this.position++] = (byte) (val >> 24);
	}

	/**
	 * Returns -1 rather than throwing when fewer than four bytes follow pos, the same value a
	 * stored -1 decodes to.
	 */
	public static int readIntAt(byte[] buff, int pos, boolean bigEndian) {
		if (pos + 4 > buff.length)
			return -1;
		int data;
		if (bigEndian) {
			data = ((buff[pos++]) << 24) + ((buff[pos++] & 0xFF) << 16)
					+ ((buff[pos++] & 0xFF) << 8) + (buff[pos++] & 0xFF);
		} else {
			data = ((buff[pos++] & 0xFF)) + ((buff[pos++] & 0xFF) << 8)
					+ ((buff[pos++] & 0xFF) << 16) + ((buff[pos++]) << 24);
		}
		return data;
	}

	public static void writeIntAt(byte[] buff, int pos, boolean bigEndian,
			int data) {
		if (pos + 4 > buff.length)
			return;
		// Little-endian values are byte-swapped first so the big-endian stores below write them
		// reversed: 0x11223344 becomes 0x44332211 and lands as 44 33 22 11.
		if (!bigEndian)
			data = (data << 24) | ((data & 0xFF00) << 8) | ((data >> 8) & 0xFF00) | (data >>> 24);

		buff[pos++] = ((byte) (data >> 24));
		buff[pos++] = ((byte) (data >>> 16));
		buff[pos++] = ((byte) (data >>> 8));
		buff[pos] = ((byte) data);
	}

	/**
	 * Always little-endian whatever the reader's order, with the high byte sign-extended into the
	 * int: 0xFF, 0xFF gives 255 + (-1 << 8) = -1, while 0x34, 0x12 gives 0x1234.
	 */
	public static int readShortAt(byte[] buff, int pos) {
		return (buff[pos] & 0xFF) + ((buff[pos + 1]) << 8);
	}

	public static String readString(byte[] data, int start, int length) {
		if (length < 0)
			length = data.length;
		int end;
		// Stops at the first NUL byte inside the range, so a zero-padded field yields only its
		// text.
		for (end = start; (end < (start + length)) && (data[end] != '\0'); end++)
			;
		try {
			return CharClass.decode(data, start, end - start, 1252);
		} catch (Exception e) {
		}
		// If CharClass.decode throws, the same bytes are decoded with the platform default
		// charset.
		return new String(data, start, end - start);
	}

	public final String readFixedString(int length) throws EOFException {
		if (this.position + length > this.data.length) {
			throw new EOFException(
					"this input stream reaches the end before reading " + length
							+ " bytes");
		}
		// The cursor moves past the whole field before decoding, so bytes after a NUL are consumed
		// too.
		this.position += length;
		return readString(this.data, this.position - length, length);
	}

	public final String readEncodedString(int length) {
		// Advances the cursor by length after decoding, whereas the offset-taking readers below
		// leave it unchanged.
		String ret = CharClass.decode(this.data, this.position, length, 65002);
		this.position += length;
		return ret;
	}

	public final String readStringUtf8(int offset, int length) {
		return CharClass.decode(this.data, offset, length, 65001);
	}

	public final String readStringCp1252(int offset, int length) {
		return CharClass.decode(this.data, offset, length, 1252);
	}

	public final String readStringWithCodePage(int offset, int length,
			int codePage) {
		return CharClass.decode(this.data, offset, length, codePage);
	}

	public final void skip(int amount) {
		this.position += amount;
	}
}
