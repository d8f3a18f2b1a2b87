/*
 * Saves and loads a fixed set of feed options as a length-prefixed big-endian record. write always
 * emits the 16-byte layout. read accepts that layout and the 15-byte one without the last flag,
 * and rejects any other prefix with IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FeedSettings {
	private static int defaultLimit = 20;

	private int refreshMinutes = 60;
	private int updateLimit = defaultLimit;
	private int cacheSize = 512;
	private boolean enabled = true;
	private int formatVersion = 15;
	private int extendedVersion = 16;
	private boolean primaryOption = true;
	private boolean extendedOption = true;
	private boolean secondaryOption = false;

	public final void read(DataInputStream stream) throws IOException {
		int size;
		// The leading int is both format tag and payload size: three ints plus three flag bytes
		// make 15 bytes, and the fourth flag makes 16.
		if (((size = stream.readInt()) != this.formatVersion)
				&& (size != this.extendedVersion)) {
			throw new IOException(
					"FeedSettings.read: Unrecognized settings format");
		}
		byte[] buff = new byte[size];
		stream.readFully(buff);
		ByteReader reader = new ByteReader(buff, true);
		this.cacheSize = reader.readInt();
		this.refreshMinutes = reader.readInt();
		this.updateLimit = reader.readInt();
		// Only a byte equal to 1 counts as true; any other value reads as false.
		this.primaryOption = reader.readByte() == 1;
		this.enabled = reader.readByte() == 1;
		this.secondaryOption = reader.readByte() == 1;
		// A 15-byte record leaves extendedOption at its current value, which is true on a fresh
		// instance.
		if (size == this.extendedVersion) {
			this.extendedOption = reader.readByte() == 1;
		}
	}

	public final void write(DataOutputStream stream) throws IOException {
		stream.writeInt(this.extendedVersion);
		stream.writeInt(this.cacheSize);
		stream.writeInt(this.refreshMinutes);
		stream.writeInt(this.updateLimit);
		stream.writeByte(this.primaryOption ? 1 : 0);
		stream.writeByte(this.enabled ? 1 : 0);
		stream.writeByte(this.secondaryOption ? 1 : 0);
		stream.writeByte(this.extendedOption ? 1 : 0);
	}
}
