package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the small e-books the tests read: PalmDOC (TEXt/REAd) and MOBI files, with text records that
 * are uncompressed, PalmDOC (literal chunks only) or HUFF/CDIC (a one-byte code) compressed, EXTH
 * author and cover, image records, and a DRM header whose voucher belongs to no device.
 */
final class TestBooks {
	static final int RECORD_SIZE = 4096;

	/** A MOBI book; the fields are the choices a test may change. */
	static final class Mobi {
		String title = "Test Book";
		String author;
		String html = "<html><body><p>Hello</p></body></html>";
		int codePage = 1252;
		/** 1 none, 2 PalmDOC, 0x4448 HUFF/CDIC. */
		int compression = 2;
		/** HUFF/CDIC: the DATP sections (records), the text records shared out evenly among them. */
		int datpSections = 1;
		/** Record 0 offset 12: 0 none, 2 vouchers. */
		int encryption;
		/** Record 0 offset 180: bit 0 asks for a password. */
		int drmFlags;
		int mobiType = 2;
		byte[][] images = new byte[0][];
		/** EXTH 202: the cover's image index, or -1. */
		int cover = -1;
		/** The orthographic index (@40), or none: headwords in sorted order, each with its text offset (none if negative). */
		String[] index;
		int[] indexTargets;
		/** @96/@100: a dictionary's input and output languages; 0 and 0 for any other book. */
		int inLanguage;
		int outLanguage;

		byte[] build() throws IOException {
			byte[] text = html.getBytes(codePage == 65001 ? "UTF-8" : "Cp1252");
			int n = (text.length + RECORD_SIZE - 1) / RECORD_SIZE;
			int huff = compression == 0x4448 ? 1 + n + images.length : -1;
			int indx = 1 + n + images.length + (huff > 0 ? 2 + datpSections : 0);
			byte[][] records = new byte[indx + (index != null ? 2 : 0)][];
			int[] sizes = new int[n];
			for (int i = 0; i < n; i++) {
				int from = i * RECORD_SIZE;
				int to = Math.min(text.length, from + RECORD_SIZE);
				sizes[i] = to - from;
				ByteArrayOutputStream rec = new ByteArrayOutputStream();
				if (compression == 2) {
					for (int p = from; p < to; p += 8) {
						int len = Math.min(8, to - p);
						rec.write(len);
						rec.write(text, p, len);
					}
				} else {
					// uncompressed, and the HUFF code below, whose code for each byte is the byte itself
					rec.write(text, from, to - from);
				}
				if (codePage == 65001) {
					// the bytes of a character cut at the record end, then their count
					int overlap = 0;
					while (to + overlap < text.length && (text[to + overlap] & 0xc0) == 0x80) {
						overlap++;
					}
					rec.write(text, to, overlap);
					rec.write(overlap);
				}
				records[1 + i] = rec.toByteArray();
			}
			for (int i = 0; i < images.length; i++) {
				records[1 + n + i] = images[i];
			}
			if (huff > 0) {
				records[huff] = huffRecord();
				records[huff + 1] = cdicRecord();
				for (int s = 0; s < datpSections; s++) {
					records[huff + 2 + s] = datpRecord(sizes, s, datpSections);
				}
			}
			if (index != null) {
				indexRecords(records, indx);
			} else {
				indx = -1;
			}
			records[0] = recordZero(text.length, n, huff, indx);
			return pdb(title, "BOOK", "MOBI", records);
		}

		/**
		 * The index in two INDX records: the master, whose TAGX gives each entry one control byte and
		 * one tag (1, the text offset), and whose one entry is the data record's last key and its entry
		 * count; then the data record with every headword.
		 */
		private void indexRecords(byte[][] records, int master) throws IOException {
			byte[][] entries = new byte[index.length][];
			for (int i = 0; i < index.length; i++) {
				ByteArrayOutputStream e = new ByteArrayOutputStream();
				e.write(key(index[i]));
				int v = indexTargets[i];
				e.write(v < 0 ? 0 : 1); // control byte: tag 1 present, or none for a negative target
				for (int shift = 28; shift > 0 && v >= 0; shift -= 7) {
					if (v >>> shift != 0) {
						e.write(v >>> shift & 0x7f);
					}
				}
				if (v >= 0) {
					e.write(v & 0x7f | 0x80); // forward varint, the last byte flagged
				}
				entries[i] = e.toByteArray();
			}
			ByteArrayOutputStream last = new ByteArrayOutputStream();
			last.write(key(index[index.length - 1]));
			new DataOutputStream(last).writeShort(index.length);
			ByteArrayOutputStream tagx = new ByteArrayOutputStream();
			DataOutputStream t = new DataOutputStream(tagx);
			t.writeBytes("TAGX");
			t.writeInt(12 + 8);
			t.writeInt(1); // control bytes
			t.write(new byte[] {1, 1, 1, 0, 0, 0, 0, 1}); // tag 1: one value, mask 1; end of control byte
			records[master] = indx(tagx.toByteArray(), new byte[][] {last.toByteArray()}, 1, index.length);
			records[master + 1] = indx(new byte[0], entries, index.length, 0);
		}

		private static byte[] key(String word) throws IOException {
			byte[] b = word.getBytes("Cp1252");
			byte[] k = new byte[1 + b.length];
			k[0] = (byte) b.length;
			System.arraycopy(b, 0, k, 1, b.length);
			return k;
		}

		/** INDX: a 56-byte header (code page 1252, no sort or character tables), the TAGX, the entries, the IDXT. */
		private static byte[] indx(byte[] tagx, byte[][] entries, int count, int total) throws IOException {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			int[] at = new int[entries.length];
			body.write(tagx);
			for (int i = 0; i < entries.length; i++) {
				at[i] = 56 + body.size();
				body.write(entries[i]);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.writeBytes("INDX");
			d.writeInt(56); // header length: the TAGX follows
			d.write(new byte[12]);
			d.writeInt(56 + body.size()); // @20 IDXT
			d.writeInt(count); // @24 data records (master) or entries
			d.writeInt(1252);
			d.writeInt(0);
			d.writeInt(total); // @36 entries in all
			d.write(new byte[16]);
			d.write(body.toByteArray());
			d.writeBytes("IDXT");
			for (int i = 0; i < at.length; i++) {
				d.writeShort(at[i]);
			}
			return out.toByteArray();
		}

		private byte[] recordZero(int textLength, int n, int huff, int indx) throws IOException {
			ByteArrayOutputStream exth = new ByteArrayOutputStream();
			DataOutputStream e = new DataOutputStream(exth);
			int count = 0;
			if (author != null) {
				byte[] a = author.getBytes(codePage == 65001 ? "UTF-8" : "Cp1252");
				e.writeInt(100);
				e.writeInt(8 + a.length);
				e.write(a);
				count++;
			}
			if (cover >= 0) {
				e.writeInt(202);
				e.writeInt(12);
				e.writeInt(cover);
				count++;
			}
			byte[] exthBody = exth.toByteArray();
			byte[] name = title.getBytes(codePage == 65001 ? "UTF-8" : "Cp1252");
			int headerLength = 232;
			int exthStart = 16 + headerLength;
			int nameOffset = exthStart + 12 + exthBody.length;
			int voucherOffset = (nameOffset + name.length + 2 + 3) & ~3;

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(out);
			d.writeShort(compression);
			d.writeShort(0);
			d.writeInt(textLength);
			d.writeShort(n);
			d.writeShort(RECORD_SIZE);
			d.writeShort(encryption);
			d.writeShort(0);
			d.writeBytes("MOBI");
			d.writeInt(headerLength);
			d.writeInt(mobiType);
			d.writeInt(codePage);
			d.writeInt(0x12345678);
			d.writeInt(6);
			d.writeInt(indx); // @40 orthographic index
			for (int i = 44; i < 80; i += 4) {
				d.writeInt(-1); // inflection, names, keys and extra indexes
			}
			d.writeInt(n + 1); // first non-book record
			d.writeInt(nameOffset);
			d.writeInt(name.length);
			d.writeInt(9); // locale: English
			d.writeInt(inLanguage);
			d.writeInt(outLanguage);
			d.writeInt(6);
			d.writeInt(n + 1); // first image record
			d.writeInt(huff > 0 ? huff : 0);
			d.writeInt(huff > 0 ? 2 : 0);
			d.writeInt(0);
			d.writeInt(0);
			d.writeInt(0x40); // EXTH present
			d.write(new byte[32]);
			d.writeInt(-1); // @164
			d.writeInt(encryption == 2 ? voucherOffset : -1);
			d.writeInt(encryption == 2 ? 1 : 0);
			d.writeInt(encryption == 2 ? 48 : 0);
			d.writeInt(drmFlags);
			d.writeInt(huff > 0 ? huff + 2 : 0); // @184 DATP record
			d.writeInt(huff > 0 ? datpSections : 0);
			d.write(new byte[48]);
			d.writeInt(codePage == 65001 ? 1 : 0); // @240 extra record data
			d.writeInt(-1); // @244 no NCX
			d.writeBytes("EXTH");
			d.writeInt(12 + exthBody.length);
			d.writeInt(count);
			d.write(exthBody);
			d.write(name);
			d.write(new byte[voucherOffset - out.size()]);
			if (encryption == 2) {
				// one voucher in a form no device key opens: its check byte matches no key sum
				d.writeInt(1);
				d.writeInt(48);
				d.writeInt(1);
				d.writeByte(0x7f);
				d.write(new byte[3]);
				for (int i = 0; i < 32; i++) {
					d.writeByte(i * 37 + 11);
				}
			}
			d.write(new byte[4]);
			return out.toByteArray();
		}
	}

	/** A TEXt/REAd book: a 16-byte record 0, then the text in uncompressed records. */
	static byte[] palmDoc(String title, String text) throws IOException {
		byte[] bytes = text.getBytes("Cp1252");
		int n = (bytes.length + RECORD_SIZE - 1) / RECORD_SIZE;
		byte[][] records = new byte[1 + n][];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeShort(1);
		d.writeShort(0);
		d.writeInt(bytes.length);
		d.writeShort(n);
		d.writeShort(RECORD_SIZE);
		d.writeInt(0);
		records[0] = out.toByteArray();
		for (int i = 0; i < n; i++) {
			int from = i * RECORD_SIZE;
			records[1 + i] = new byte[Math.min(RECORD_SIZE, bytes.length - from)];
			System.arraycopy(bytes, from, records[1 + i], 0, records[1 + i].length);
		}
		return pdb(title, "TEXt", "REAd", records);
	}

	static byte[] pdb(String name, String type, String creator, byte[][] records) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		byte[] n = new byte[32];
		byte[] b = name.getBytes("Cp1252");
		System.arraycopy(b, 0, n, 0, Math.min(31, b.length));
		d.write(n);
		d.write(new byte[8]);
		d.writeInt(0x40000000); // modification time
		d.write(new byte[16]);
		d.writeBytes(type);
		d.writeBytes(creator);
		d.write(new byte[8]);
		d.writeShort(records.length);
		int offset = 78 + 8 * records.length + 2;
		for (int i = 0; i < records.length; i++) {
			d.writeInt(offset);
			d.writeInt(i);
			offset += records[i].length;
		}
		d.writeShort(0);
		for (int i = 0; i < records.length; i++) {
			d.write(records[i]);
		}
		return out.toByteArray();
	}

	/** HUFF: every code is 8 bits long and stands for the entry 255 - code. */
	private static byte[] huffRecord() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeBytes("HUFF");
		d.writeInt(24);
		d.writeInt(24);
		d.writeInt(24 + 1024);
		d.writeInt(0);
		d.writeInt(0);
		for (int i = 0; i < 256; i++) {
			d.writeInt(255 << 8 | 0x80 | 8);
		}
		for (int i = 0; i < 64; i++) {
			d.writeInt(0);
		}
		return out.toByteArray();
	}

	/** CDIC: entry j is the literal byte 255 - j, so a code is the byte it stands for. */
	private static byte[] cdicRecord() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeBytes("CDIC");
		d.writeInt(16);
		d.writeInt(256);
		d.writeInt(8);
		for (int j = 0; j < 256; j++) {
			d.writeShort(512 + 3 * j);
		}
		for (int j = 0; j < 256; j++) {
			d.writeShort(0x8001);
			d.writeByte(255 - j);
		}
		return out.toByteArray();
	}

	/**
	 * DATP section s of count: the text offset and the decompressed size of each of its text records;
	 * the first section also holds where each section's text ends.
	 */
	private static byte[] datpRecord(int[] sizes, int s, int count) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		int per = (sizes.length + count - 1) / count;
		int[] ends = new int[count];
		for (int i = 0, off = 0; i < sizes.length; i++) {
			ends[i / per] = off += sizes[i];
		}
		int from = s * per, to = Math.min(sizes.length, from + per);
		d.writeBytes("DATP");
		d.writeInt(12);
		d.writeByte(0);
		d.writeByte(0); // one index entry per record
		d.writeShort(to - from);
		for (int i = 0; s == 0 && i < count; i++) {
			d.writeInt(ends[i]);
		}
		for (int i = from, off = s > 0 ? ends[s - 1] : 0; i < to; off += sizes[i++]) {
			d.writeInt(off);
		}
		for (int i = from; i < to; i++) {
			d.writeShort(sizes[i]);
		}
		return out.toByteArray();
	}

	static File write(File dir, String name, byte[] data) throws IOException {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}
}
