package unnamed;

public abstract class ChecksumCodec {

    public static int MODE_NONE = 0;
    public static int MODE_ENCODED = 1;
    public static int MODE_SIGNED  = 2;

    
    protected static final char[] ALPHABET = new char[]
       {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    private static final int[] CRC_TABLE = new int[256];
    
    static {
        // Set up crc table.
        int i, j;

        for (i = 0; i < CRC_TABLE.length; i++) {
            CRC_TABLE[i] = i;
            for (j = 0; j < 8; j++) {
                if ((CRC_TABLE[i] & 1) == 0) {
                    CRC_TABLE[i] = (CRC_TABLE[i] >>> 1);
                } else {
                    CRC_TABLE[i] = 0xEDB88320 ^ (CRC_TABLE[i] >>> 1);
                }
            }
        }
    }

    
    /**
     * Computes a CRC32 checksum.
     */
    protected static int crc32(byte[] data) {
        int i;
        int crc;

        crc = 0;

        for (i = 0; i < data.length; i++) {
            crc = CRC_TABLE[(crc ^ data[i]) & 0xFF] ^ (crc >>> 8);
        }

        return crc;
    }
    
    
    protected ChecksumCodec() { }
    
    
    /**
     * Reads an identifier from the device.
     */
    public abstract String readId();
    
    
    /**
     * Obtains an identifier interactively.
     */
    public abstract String fetchId();
    
    
    /**
     * Appends a 2-character CRC32-checksum to the given text.
     *
     * @param text the input text
     * @return a clone of the given string with a 2-character checksum 
     *         appended, or null if text is null
     */
    public static String appendChecksum(String text) {
        int i;
        int j;
        int crc;

        if (text == null) {
            return null;
        }

        byte[] data = new byte[text.length()];
        for (i = 0; i < text.length(); i++) {
            data[i] = (byte)text.charAt(i);
        }

        crc = crc32(data);
        crc ^= (crc >> 16);

        char[] outp = new char[2];
        for (j = 0; j < 2; j++) {
            i = crc & 0xFF;
            i = i / ALPHABET.length ^ i % ALPHABET.length;
            if (i >= ALPHABET.length) {
                i -= ALPHABET.length;
            }
            outp[j] = ALPHABET[i];
            crc >>= 8;
        }

        return text + outp[0] + outp[1];
    }

    
    /**
     * A simple one-way encoding.
     * <p/>
     * First, the input bytes are xor-folded into a buffer of the desired
     * length. Then the buffer is xored with the checksum of the input and
     * mapped onto the alphabet.
     *
     * @param text   the input text
     * @param length desired length of output
     * @return the encoded text
     */
    public static String encode(String text, int length) {
        int crc;
        int i;

        byte[] data = new byte[text.length()];
        for (i = 0; i < text.length(); i++) {
            data[i] = (byte)text.charAt(i);
        }

        crc = crc32(data);

        byte[] tbuf = new byte[length];
        for (i = 0; i < length; i++) {
            tbuf[i] = 0;
        }

        int idx = 0;
        for (i = 0; i < text.length(); i++) {
            tbuf[idx] ^= data[i];
            idx++;
            if (idx == length) {
                idx = 0;
            }
        }

        // Now apply crc.
        byte[] ibuf = new byte[4];
        ibuf[0] = (byte)(crc >>> 24);
        ibuf[1] = (byte)(crc >>> 16);
        ibuf[2] = (byte)(crc >>> 8);
        ibuf[3] = (byte)(crc);

        idx = 0;
        for (i = 0; i < length; i++) {
            tbuf[i] ^= ibuf[idx];
            idx++;
            idx &= 3;
        }
        String retval = new String();

        for (i = 0; i < length; i++) {
            int a = tbuf[i] & 0xFF;
            retval += ALPHABET[(a >>> 7) + ((a >>> 5) & 3 ^ (a & 31))];
        }

        return retval;
    }
    
}
