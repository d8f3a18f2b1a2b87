package unnamed;

/**
 * Reads fields of a PDB file header, in big-endian order:
 * <ul>
 * <li><i>76: int16: number of records</i>
 * <li><i>78: 8 bytes per record, starting with its int32 offset</i>
 * </ul>
 */
public final class FileHeader {
	private FileHeader() {}

	public static int getRecordCount(byte[] header) {
		// Unsigned 16-bit, so the count ranges from 0 to 65535.
		return ((header[76]&0xff) << 8)+(header[77]&0xff);
	}

	public static int getEntryOffset(byte[] header, final int i) {
		int p;
		// Entries are 8 bytes apart, so entry 2 is at 94.
		p = 78+(i << 3);
		// Shifting by 24 drops the sign extension, so the top byte needs no mask. Offsets of 2^31
		// or more come out negative.
		return (header[p++] << 24)+((header[p++]&0xff) << 16)+((header[p++]&0xff) << 8)+(header[p]&0xff);
	}
}
