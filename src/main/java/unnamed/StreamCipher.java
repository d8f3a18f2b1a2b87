/*
 * Byte-wise stream cipher that rewrites data in place. The first 16 key bytes seed eight 16-bit
 * words, each byte's keystream comes from mixing those words, and each processed byte then feeds
 * back into them.
 */
package unnamed;

public final class StreamCipher {
    private final int[] keyWords;

    public StreamCipher() {
        keyWords = new int[8];
    }

    public final byte[] crypt(byte[] key, byte[] data, boolean e) {
        int l = data.length;
        boolean p = e;
        int sum1 = 0;
        int sum2 = 0;
        int q = 0;

        for (int i1 = 0; i1 < 8; ++i1)
            keyWords[i1] = (key[i1 << 1] << 8 & 0xff00) + (key[(i1 << 1) + 1] & 255);

        for (int i3 = 0; i3 < l; i3++) {
            int k = 0;
            int k2 = 0;

            for (int i2 = 0; i2 < 8; ++i2) {
                int k3 = k ^ keyWords[i2];
                int t = (sum2 + i2) * 20021 + sum1;
                sum1 = k3 * 346;
                sum2 = t + sum1;
                k = k3 * 20021;
                ++k;
                k2 ^= k ^ sum2;
            }

            byte b = data[i3];
            // With e false the feedback comes from the input byte, with e true from the output
            // byte, so calls with opposite e undo each other under one key.
            if (!p)
                q = (b & 255) * 257;

            byte b1 = (byte)(b ^ k2 >> 8 ^ k2);
            if (p)
                q = (b1 & 255) * 257;

            for (int i2 = 0; i2 < 8; ++i2)
                keyWords[i2] ^= q;

            data[i3] = b1;
        }

        return data;
    }
}
