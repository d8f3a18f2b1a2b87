/*
 * Decides whether a book described by the MobiHeader fields can be opened. validate first checks
 * the compression field, then, for an encrypted book, tries to unlock it with identifiers taken
 * from a ChecksumCodec, and finally checks the text encoding and the multipart fields. Encryption
 * mode 2 scans a table of voucher records in data with a sequence of candidate keys, and mode 1
 * hands over to validateHeader. Either path may store a 16-byte session key in sessionKey, so
 * getKey is only meaningful after validate has run. Failures travel as small int codes that are
 * turned into BookException messages in one place at the end.
 */
package unnamed;

import java.io.IOException;

public final class DrmDecoder extends MobiHeader {
    /**
     * Key tables filled once by the static block below and never changed afterwards; secondaryKey
     * seeds the voucher keys and initialKey opens the mode 1 header.
     */
    private static final byte[] initialKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] secondaryKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Number of encrypted voucher bytes decrypted per candidate record, set to 32 by the static
     * block.
     */
    private static int blockSize;
    /**
     * Key recovered during validate and returned by getKey; stays or becomes null when the book
     * carries none.
     */
    private byte[] sessionKey;

    static {
        // Each pass of the outer loop takes the constants' current low byte, XORs it into four
        // consecutive table bytes, then shifts both constants right by 8, so bytes 0 to 3 receive
        // the lowest byte and bytes 12 to 15 the highest.
        int key1 = 2066584362;
        int key2 = -1463662884;
        for (int i = 0; i < 4; i++) {
            byte b1 = (byte) key1;
            byte b2 = (byte) key2;
            for (int j = 0; j < 4; j++) {
                secondaryKey[(i << 2) + j] = (byte) (secondaryKey[(i << 2) + j] ^ b1);
                initialKey[(i << 2) + j] = (byte) (initialKey[(i << 2) + j] ^ b2);
            }
            key1 >>>= 8;
            key2 >>>= 8;
        }
        blockSize = 32;
    }

    /**
     * Header and extra are parsed by MobiHeader; this class only reads the resulting fields.
     */
    public DrmDecoder(byte[] header, byte[] extra, boolean strip) throws BookException {
        super(header, extra);
    }

    /**
     * Returns true when the book can be opened, and false when an encrypted book has no
     * identifiers to check or result code 6 arises; every other failure is thrown as a
     * BookException.
     */
    public final boolean validate(byte[] data, ChecksumCodec userkeyList, String targetID) throws BookException {
        // Accepts compression 1 or 2, or any value whose low byte is 72; anything else is a format
        // error before any decryption work.
        if (this.compression != 1 && this.compression != 2 && (this.compression & 255) != 72) {
            throw new BookException(BookException.badFormat);
        }
        // Flags 0 means the book is not encrypted, so the whole key search is skipped and only the
        // encoding checks run.
        if (this.flags != 0) {
            if (this.flags != 2 && this.flags != 1) {
                throw new BookException(BookException.badFormat);
            }
            // With no identifier source nothing can be tried, and the caller gets false rather
            // than an exception.
            if (userkeyList == null) {
                return false;
            }
            int validity;
            // Every failure path sets validity and breaks out of this block, so the switch after
            // it is the single place where codes become exceptions.
            validation: {
                try {
                    if (this.flags == 2) {
                        // The voucher table is described by three header fields: start offset in
                        // data, number of records and total byte size.
                        int dataOffset = this.drmOffset;
                        int voucherCount = this.drmCount;
                        int areaSize = this.drmSize;
                        KeyStreamCipher cipher = new KeyStreamCipher();
                        int keyType = 0;
                        boolean success = false;
                        // round selects the key to try: 2 builds it from the reader id, 3 uses the
                        // built-in secondaryKey, and a nextRound of 0 ends the search.
                        int round = 2;
                        int nextRound = 0;
                        boolean useTargetKey = false;
                        byte[] targetKey = null;
                        int failure;
                        // drmFlags bit 0 makes the vouchers also depend on a second identifier:
                        // its first 16 characters, one byte each and zero-padded, form targetKey,
                        // and a failed search reports code 5 instead of 4.
                        if ((this.drmFlags & 1) != 0) {
                            failure = 5;
                            keyType = 2;
                            String key;
                            if ((key = userkeyList.fetchId()) != null) {
                                targetKey = new byte[16];
                                for (int i = 0; i < key.length() && i < 16; i++) {
                                    targetKey[i] = (byte) key.charAt(i);
                                }
                                useTargetKey = true;
                            }
                        } else {
                            failure = 4;
                        }
                        rounds:
                        while (true) {
                            // A fresh key block for each round, so a key left over from an earlier
                            // round is never reused.
                            byte[] block = new byte[16];
                            switch (round) {
                                case 1:
                                case 2: {
                                    // The reader id bytes are encrypted with secondaryKey to form
                                    // the key block, and round 3 is queued next; when readId
                                    // returns null control falls through to the built-in key.
                                    round = 1;
                                    nextRound = 3;
                                    keyType = 4;
                                    String userID;
                                    if ((userID = userkeyList.readId()) != null) {
                                        for (int i = 0; i < userID.length(); i++) {
                                            block[i] = (byte) userID.charAt(i);
                                        }
                                        cipher.transform(secondaryKey, block, 0, block, 0, block.length, false);
                                        break;
                                    }
                                }
                                // without a reader id the default key is tried
                                case 3:
                                    // keyType 2 is kept when a target key is in play; keyType 4
                                    // from the reader id is the only value the features bit 0x800
                                    // check rejects.
                                    if (keyType != 2) {
                                        keyType = 1;
                                    }
                                    System.arraycopy(secondaryKey, 0, block, 0, secondaryKey.length);
                                    round = 3;
                                    nextRound = 0;
                                    break;
                                default:
                                    break;
                            }
                            // With a target key each round gets two passes: pass 0 transforms the
                            // block with targetKey and expects the round number with bit 0x10 set,
                            // pass 1 transforms it the other way and expects the bare round, so
                            // round 1 expects 0x11 then 0x01.
                            int pass = 0;
                            while (true) {
                                int position = 0;
                                int expectedType;
                                if (useTargetKey) {
                                    if (pass == 0) {
                                        expectedType = round | 0x10;
                                        cipher.transform(targetKey, block, 0, block, 0, 16, false);
                                    } else {
                                        expectedType = round;
                                        cipher.transform(targetKey, block, 0, block, 0, 16, true);
                                    }
                                    pass++;
                                } else {
                                    expectedType = round;
                                }
                                // Check byte for the current key: the byte sum of the block,
                                // wrapping modulo 256, so bytes summing to 300 give 44; only
                                // vouchers carrying the same check byte are decrypted.
                                byte pidLen = 0;
                                for (int i = 0; i < 16; i++) {
                                    pidLen += block[i];
                                }
                                boolean exceeded = false;
                                for (int index = 0; index < voucherCount; index++) {
                                    long start = (long) dataOffset + position;
                                    // Computed in long so a large offset cannot wrap; each voucher
                                    // needs its 16-byte header plus blockSize encrypted bytes
                                    // inside data.
                                    if (start < 0 || start + 16 + blockSize > data.length) {
                                        throw new BookException(BookException.badFormat);
                                    }
                                    ByteReader cur = new ByteReader(data, true);
                                    cur.skip(dataOffset + position);
                                    // Voucher header: type, distance to the next voucher, version
                                    // and check byte; the encrypted payload starts 16 bytes in.
                                    int type = cur.readInt();
                                    int offset = cur.readInt();
                                    int version = cur.readInt();
                                    byte typeFlag = cur.readByte();
                                    // A voucher version above 1 stops the search at once with code
                                    // 11.
                                    if (version > 1) {
                                        validity = 11;
                                        break validation;
                                    }
                                    if (typeFlag == pidLen) {
                                        byte[] rec = new byte[blockSize];
                                        // Decrypted payload: an int that must equal the voucher
                                        // type, the feature bits, 16 bytes at offsets 8 to 23,
                                        // then two date ints in minutes.
                                        cipher.transform(block, data, dataOffset + position + 16, rec, 0, blockSize, true);
                                        ByteReader buf = new ByteReader(rec, true);
                                        int version2 = buf.readInt();
                                        int features = buf.readInt();
                                        buf.skip(16);
                                        int dateFrom = buf.readInt();
                                        int dateTo = buf.readInt();
                                        if (version2 == type) {
                                            if (4 != round && dateTo != 0 && dateFrom != -1) {
                                                int now;
                                                // now is minutes since the epoch, the same unit the
                                                // payload dates are compared in; codes 6 and 7 end
                                                // the search.
                                                if ((now = (int) (System.currentTimeMillis() / 60000L)) > dateFrom) {
                                                    validity = 6;
                                                    break validation;
                                                }
                                                if (now < dateTo) {
                                                    validity = 7;
                                                    break validation;
                                                }
                                            }
                                            // The low five feature bits must equal expectedType,
                                            // tying the voucher to the round and pass whose key
                                            // decrypted it.
                                            if ((features & 0x1f) == expectedType) {
                                                if ((features & 0xfff1a0) != 0 && round != 4) {
                                                    validity = 11;
                                                    break validation;
                                                }
                                                if (keyType != 2 && keyType != 1 && (features & 0x800) == 2048) {
                                                    validity = 3;
                                                    break validation;
                                                }
                                                boolean permitted = true;
                                                // The 0x180 and 0xe00 bit groups can make a voucher
                                                // unusable; such a voucher is skipped and the scan
                                                // goes on.
                                                int checkNoTearValidation = features & 0x180;
                                                int checkShare = features & 0xe00;
                                                if (checkNoTearValidation != 0) {
                                                    permitted = (checkNoTearValidation & 0x100) == 256 && 0 == ChecksumCodec.MODE_ENCODED
                                                            || 0 == ChecksumCodec.MODE_SIGNED && (checkNoTearValidation & 0x80) == 128;
                                                }
                                                if (permitted && checkShare != 0) {
                                                    permitted = (0xc00 & checkShare) != 0;
                                                }
                                                if (permitted) {
                                                    // Bit 0x40 means this voucher carries the session
                                                    // key at payload bytes 8 to 23.
                                                    if ((features & 0x40) != 0) {
                                                        this.sessionKey = new byte[16];
                                                        System.arraycopy(rec, 8, this.sessionKey, 0, 16);
                                                    }
                                                    success = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // position advances by each voucher's own distance field;
                                    // passing the table size ends the scan and, through exceeded,
                                    // skips retries and later rounds, so the round's failure code
                                    // is reported.
                                    if ((position += offset) > areaSize) {
                                        exceeded = true;
                                        break;
                                    }
                                }
                                if (!exceeded) {
                                    // retry once more with the target key applied the other way
                                    if (!success && pass < 2 && useTargetKey) {
                                        continue;
                                    }
                                    // After a full scan without success the next round starts;
                                    // once nextRound is 0 the loop ends with the failure code, or
                                    // 0 when a voucher was accepted.
                                    round = nextRound;
                                    if (nextRound != 0 && !success) {
                                        continue rounds;
                                    }
                                    if (success) {
                                        failure = 0;
                                    }
                                }
                                validity = failure;
                                break validation;
                            }
                        }
                    }
                    // Mode 1 keeps its encrypted block after the header: offset 16 plus
                    // headerLength, 12 more from version 3, so headerLength 232 at version 3 gives
                    // offset 260; version 1 uses offset 14.
                    if (this.mobiVersion >= 2) {
                        int length = data.length - this.headerLength - 16;
                        int offset = 16 + this.headerLength;
                        if (this.mobiVersion >= 3) {
                            offset += 12;
                        }
                        validity = validateHeader(data, offset, length, userkeyList);
                    } else {
                        validity = validateHeader(data, 14, data.length - 14, userkeyList);
                    }
                } catch (IOException e) {
                    // Read errors from the byte readers are reported as a format error, not as an
                    // IOException.
                    throw new BookException(BookException.badFormat);
                }
            }
            // Code 6 is the only failure returned as false; every other nonzero code becomes an
            // exception, unknown codes with a generic message.
            if (validity != 0) {
                String message;
                switch (validity) {
                    case 3:
                        message = BookException.securityNotHandled;
                        break;
                    case 4:
                        message = BookException.pid;
                        break;
                    case 5:
                        message = BookException.password;
                        break;
                    case 6:
                        return false;
                    case 7:
                        message = BookException.notYetActive;
                        break;
                    case 8:
                        message = BookException.corrupted;
                        break;
                    case 11:
                        message = BookException.bookNotSupported;
                        break;
                    default:
                        message = BookException.unknown;
                        break;
                }
                throw new BookException(message);
            }
        }
        // Only code pages 1252 and 65001 are accepted, for unencrypted and unlocked books alike.
        if (this.codePage != 1252) {
            if (!(this.codePage == 65001)) {
                throw new BookException(BookException.bookNotSupported);
            }
        }
        // Versions below 4 need no multipart check.
        if (this.mobiVersion < 3 || this.mobiVersion < 4) {
            return true;
        }
        // A non-blank string at the start of extraData or a headerInt164 other than -1 marks the
        // book as multipart; otherwise versions up to 7 are accepted.
        if (!(ByteReader.readString(this.extraData, 0, -1).trim().length() > 0 || this.headerInt164 != -1)) {
            if (this.mobiVersion <= 7) {
                return true;
            }
            throw new BookException(BookException.bookNotSupported);
        }
        throw new BookException(BookException.multipart);
    }

    /**
     * Returns 0 on success, 8 for a short or malformed block and 5 for an identifier mismatch. The
     * first 17 bytes at offset are decrypted with initialKey into cbcCut, which then decrypts the
     * next 34 bytes into key1, hence the 51-byte minimum.
     */
    private int validateHeader(byte[] data, int offset, int length, ChecksumCodec userkeyList) {
        if (length < 51 || offset < 0 || (long) offset + 51 > data.length) {
            return 8;
        }
        byte[] cbcCut = new byte[17];
        byte[] key1 = new byte[34];
        int cbcOffset = offset + 17;
        KeyStreamCipher kc = new KeyStreamCipher();
        byte[] currentkey = new byte[16];
        System.arraycopy(initialKey, 0, currentkey, 0, 16);
        kc.transform(currentkey, data, offset, cbcCut, 0, 17, true);
        kc.transform(cbcCut, data, cbcOffset, key1, 0, 34, true);
        // key1[0] holds flag bits; only values 0 to 7 are valid.
        int flags = key1[0] & 255;
        if (flags > 7) {
            return 8;
        }
        if ((flags & 1) > 0) {
            this.sessionKey = new byte[16];
            System.arraycopy(cbcCut, 0, this.sessionKey, 0, 16);
        } else {
            // Clearing here keeps getKey from returning a key left by an earlier call.
            this.sessionKey = null;
        }
        String id;
        if ((flags & 2) > 0 && (id = userkeyList.fetchId()) != null) {
            byte[] targetKey = new byte[16];
            for (int i = 0; i < id.length() && i < 16; i++) {
                targetKey[i] = (byte) id.charAt(i);
            }
            boolean match = true;
            // The stored identifier in key1[2..17] is compared only up to its first zero byte, so
            // a stored "AB" followed by zero checks just the first two characters of targetKey.
            for (int i2 = 0; i2 < 16 && key1[i2 + 2] != 0; i2++) {
                if (targetKey[i2] != key1[i2 + 2]) {
                    match = false;
                }
            }
            if (!match) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * Returns the key set by the last validate, or null when none was found.
     */
    public final byte[] getKey() {
        return this.sessionKey;
    }
}
