/*
 * Parses the header of a Palm database book and its first record into public fields. The static
 * isPalmBook check and the constructor accept only two type/creator pairs. The constructor then
 * reads the record-zero header that both pairs share and, for the first pair, a versioned extended
 * header; its length and version decide which further blocks are read. Fields that no block
 * reaches keep their defaults, and getEncodingType and isPlain summarize the result for the
 * reader.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public class MobiHeader {

    /**
     * Reads the type and creator ints that follow the first 60 header bytes and accepts only the
     * two pairs the constructor handles; a failed read throws corrupted.
     */
    public static boolean isPalmBook(byte pdbHeader[]) throws BookException {
        ByteReader dis = new ByteReader(pdbHeader, true);
        int type;
        int creator;
        try {
            dis.skip(60);
            type = dis.readInt();
            creator = dis.readInt();
        }catch(IOException e){
            throw new BookException(BookException.corrupted);
        }
        if (type == 0x424F4F4B && creator == 0x4D4F4249 || type == 0x54455874 && creator == 0x52454164) {
            return true;
        } else {
            return false;
        }
    }

    public MobiHeader(byte pdbHeader[], byte recordZero[]) throws BookException {
        // Header layout read here: a 32-byte name at 0, the modification time at 40, the type at
        // 60 and the creator at 64.
        if (pdbHeader != null) {
            ByteReader dis = new ByteReader(pdbHeader, true);
            try {
                name = dis.readFixedString(32).trim();
                // The database name is the title unless record zero supplies a non-empty one
                // below.
                this.title = name;
                dis.skip(8);
                modificationTime = dis.readInt();
                dis.skip(16);
                type = dis.readInt();
                creator = dis.readInt();
                dis.skip(4);
            }catch(IOException e){
                throw new BookException(BookException.corrupted);
            }
        } else {
            // Without a database header, record zero is parsed as the first accepted pair.
            type = 0x424F4F4B;
            creator = 0x4D4F4249;
        }
        ByteReader dis = new ByteReader(recordZero, true);
        if (type == 0x424F4F4B && creator == 0x4D4F4249) {
            readRecordHeader(dis);
            // A record under 40 bytes has no extended header, so it is treated as version 0.
            if (recordZero.length >= 40) {
                try{
                    // Skips the two bytes after the 14-byte record header, so the marker is read
                    // at offset 16.
                    dis.readShort();
                }catch(EOFException e){}
                try {
                    mobiMarker = dis.readInt();
                    headerLength = dis.readInt();
                    bookType = dis.readInt();
                    encodingType = encodingFromCode(bookType);
                    codePage = dis.readInt();
                    uniqueId = dis.readInt();
                    mobiVersion = dis.readInt();
                }catch(Exception e){}

                // The marker must equal the creator value checked above; a failed read leaves it
                // 0, so truncated headers are rejected here too.
                if (mobiMarker != 0x4D4F4249) {
                    throw new BookException(BookException.badFormat);
                }
                // Each version needs a minimum header length: version 4 with length 200 passes the
                // 116 check but fails the 208 one. A length under 24 is taken as version 2.
                if (headerLength >= 24) {
                    if (mobiVersion < 2) {
                        throw new BookException(BookException.badFormat);
                    }
                    if (mobiVersion >= 3 && headerLength < 116) {
                        throw new BookException(BookException.corrupted);
                    }
                    if (mobiVersion >= 4 && headerLength < 208) {
                        throw new BookException(BookException.corrupted);
                    }
                    if (mobiVersion >= 6 && headerLength < 228) {

                        throw new BookException(BookException.corrupted);

                    }
                } else {
                    mobiVersion = 2;
                }
                // Optional blocks are read in file order; a read failure ends its block silently
                // and leaves the block's remaining fields at their defaults.
                if (mobiVersion >= 3) {
                    try{
                        dictionaryIndex = dis.readInt();
                        dictionarySubIndex = dis.readInt();
                        resourceIndex = dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        firstNonBookRecord = dis.readInt();
                        titleOffset = dis.readInt();
                        titleLength = dis.readInt();
                        locale = dis.readInt();
                        inputLanguage = dis.readInt();
                        outputLanguage = dis.readInt();
                        // languagePair packs the low bytes of the input and output languages, with
                        // input in the high byte: 9 and 7 give 0x0907. A set top bit on input
                        // gives 0, and no dictionary gives -1.
                        if (dictionaryIndex != -1) {
                            if (inputLanguage >>> 31 == 0) {
                                languagePair = (short)(inputLanguage & 0xff);

                                languagePair = (short)(languagePair << 8 | outputLanguage & 0xff);
                            } else {

                                languagePair = 0;
                            }
                        } else {
                            languagePair = -1;
                        }
                        extraFlagsField = dis.readInt();
                        firstImageRecord = dis.readInt();
                        huffmanRecordOffset = dis.readInt();
                        huffmanRecordCount = dis.readInt();
                        huffmanTableOffset = dis.readInt();
                        huffmanTableLength = dis.readInt();
                        exthFlags = dis.readInt();
                        // Only code pages 65001 and 1252 replace the title; an empty result falls
                        // back to the database name.
                        if (codePage == 65001) {
                            title = dis.readStringUtf8(titleOffset, titleLength);
                        } else if (codePage == 1252) {
                            title = dis.readStringCp1252(titleOffset, titleLength);
                        }
                        if (title.length() == 0) {
                            title = name;
                        }
                        title = ArrayParser.normalize(title);
                    }catch(Exception e){}
                }
                if (mobiVersion >= 4) {
                    try{
                        extraData = dis.readBytes(32);
                        headerInt164 = dis.readInt();
                        drmOffset = dis.readInt();
                        drmCount = dis.readInt();
                        drmSize = dis.readInt();
                        drmFlags = dis.readInt();
                        indexOffset = dis.readInt();
                        indexRecordCount = dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                    }catch(Exception e){}
                }
                if (mobiVersion >= 6 || mobiVersion == 5 && headerLength >= 224) {
                    try{
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                        dis.readInt();
                    }catch(Exception e){}
                }
                if (mobiVersion >= 6) {
                    try{
                        extraRecordDataFlags = dis.readInt();
                    }catch(Exception e){}
                }
                if (mobiVersion >= 6 && headerLength >= 232) {
                    try{
                        indxRecordOffset = dis.readInt();
                    }catch(Exception e){}
                }
                // headerLength counts from the marker at offset 16, so this skips whatever the
                // known fields did not consume: length 232 read up to offset 200 leaves 48 bytes.
                int remainingHeaderLength = headerLength + 16 - dis.getPosition();
                if (remainingHeaderLength > 0) {
                    try{
                        dis.readBytes(remainingHeaderLength);
                    }catch(Exception e){}
                }
            } else {
                mobiVersion = 0;
            }
        } else if (type == 0x54455874 && creator == 0x52454164) {
            // For the second pair, a byte of 14 at offset 150 in a record longer than 166 bytes,
            // or flags equal to 1, selects version 1 and book type 2; otherwise version 0 and type
            // 3.
            if (recordZero.length > 166 && dis.getByteAt(150) == 14) {
                readRecordHeader(dis);
                mobiVersion = 1;
                bookType = 2;
            } else if (recordZero.length >= 14) {
                readRecordHeader(dis);
                if (flags == 1) {
                    mobiVersion = 1;
                    bookType = 2;
                } else {
                    mobiVersion = 0;
                    bookType = 3;
                }
            } else {
                throw new BookException(BookException.palmDocWrongFormat);
            }
            encodingType = encodingFromCode(bookType);
        } else {
            throw new BookException(BookException.badFormat);
        }
    }

    /**
     * Book type 3 maps to encoding 0, 517 maps to 1, and every other type maps to 2.
     */
    private static int encodingFromCode(int bookType) {
        switch (bookType) {
            case 3:
                return 0;
            case 517:
                return 1;
        }
        return 2;
    }

    public final int getEncodingType() {
        return encodingType;
    }

    public final void setEncodingType(int encodingType) {
        this.encodingType = encodingType;
    }

    /**
     * Version 1 comes only from the second pair's detection; extraFlagsField is read only for
     * version 3 and later.
     */
    public final boolean isPlain() {
        return mobiVersion != 1 && extraFlagsField != 1;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Appends a colon and eight uppercase hex digits, most significant nibble first: ("id", 255)
     * gives "id:000000FF".
     */
    public static String appendHex(String s, int i) {
        StringBuffer h = new StringBuffer();
        for (int n = 7; n >= 0; n--) {
            int val = i >>> (n << 2) & 0xf;
            h.append((char)(val < 10 ? 48 + val : 65 + (val - 10)));
        }
        return new StringBuffer().append(s).append(":").append(h.toString()).toString();
    }

    /**
     * Reads the 14-byte record header. lastRecordIndex is unsigned, so 0xFFFF gives 65535, and the
     * first image record is taken to follow it until a version 3 header overrides it. A failed
     * read stops silently and leaves later fields unchanged.
     */
    private void readRecordHeader(ByteReader dis) {
        try {
            compression = dis.readShort();
            dis.readShort();
            textLength = dis.readInt();
            lastRecordIndex = dis.readShort() & 0xffff;
            firstImageRecord = lastRecordIndex + 1;
            recordSize = dis.readShort();
            flags = dis.readShort();
        } catch (Exception exception) {
        }
    }

    public String name;
    public int modificationTime;
    private int type;
    private int creator;
    public short compression;
    public int textLength;
    public int lastRecordIndex;
    public short recordSize;
    public short flags;
    private int mobiMarker;
    public int headerLength;
    public int bookType;
    /**
     * Defaults kept when the header does not set them: code page 1252 and unique id -1.
     */
    public int codePage = 1252;
    public int uniqueId = -1;
    public int mobiVersion;
    public int dictionaryIndex;
    public int dictionarySubIndex;
    public int resourceIndex;
    public int firstNonBookRecord;
    public int titleOffset;
    public int titleLength;
    public int locale = 0;
    public int inputLanguage;
    public int outputLanguage;
    int extraFlagsField;
    public int firstImageRecord;
    public int huffmanRecordOffset;
    public int huffmanRecordCount;
    public int huffmanTableOffset;
    public int huffmanTableLength;
    public int exthFlags;
    public byte extraData[];
    public int headerInt164;
    public int drmOffset;
    public int drmCount;
    public int drmSize;
    public int drmFlags;
    public int indexOffset;
    public int indexRecordCount;
    public int extraRecordDataFlags = 0;
    public int indxRecordOffset = -1;
    private String title;
    private int encodingType = 0;
    public short languagePair = -1;

}
