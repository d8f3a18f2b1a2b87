package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/** Named byte arrays, loaded from and saved to data streams. */
public final class ResourceTable {
	private Hashtable entries;

	private ResourceTable(byte s1) {
		entries = new Hashtable();
	}

	ResourceTable() {
		this((byte) 0);
	}

	/** Import stream of resources, up to its end */
	public final void load(final DataInputStream in) throws IOException {
		String key;
		byte [] value;

		// Any EOF ends loading, so an entry cut off before its size is read is dropped.
		entries.clear();
		while (true) {
			try {
				key = in.readUTF();
				value = readValue(in, in.readInt());
				entries.put(key, value);
			} catch (EOFException eh) {
				return;
			}
		}
	}

	/** Read up to size bytes, growing the buffer only as data arrives */
	private static byte[] readValue(final DataInputStream in, final int size) throws IOException {
		if (size < 0) {
			throw new IOException("invalid entry size");
		}
		// The buffer is capped at 4096, so a corrupt size doesn't allocate everything up front. A
		// short stream yields a shorter value without error.
		final byte[] buf = new byte[Math.min(size, 4096)];
		final ByteArrayOutputStream bs = new ByteArrayOutputStream(buf.length);
		int left = size;
		while (left > 0) {
			final int n = in.read(buf, 0, Math.min(left, buf.length));
			if (n < 0) {
				break;
			}
			bs.write(buf, 0, n);
			left -= n;
		}
		return bs.toByteArray();
	}

	/**
	 * Write each entry as a UTF key, the value length and the raw bytes
	 */
	public final void save(final DataOutputStream dos) throws IOException {
		final Enumeration keys = entries.keys();
		String key;
		byte[] value;

		// Hashtable order is arbitrary, so entries are written in no fixed order. writeUTF rejects
		// keys longer than 65535 encoded bytes.
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			value = (byte[]) entries.get(key);

			dos.writeUTF(key);
			dos.writeInt(value.length);
			dos.write(value);
		}

		dos.flush();
	}
}
