/*
 * Encrypts or decrypts bytes with a key stream. The 16-byte key fills eight 16-bit state words,
 * and for each byte eight mixing rounds produce a mix value whose two low bytes are XORed into the
 * byte. The plaintext byte is then folded into every state word, so one method serves both
 * directions.
 */
package unnamed;

public final class KeyStreamCipher
{
    private final int[] state = new int[8];

    // The key stream depends on the 16-byte key and on every plaintext byte already processed
    public final void transform ( final byte[] keyBytes, final byte[] input, final int inputOffset, final byte[] output, final int outputOffset, final int length, final boolean decrypt )
    {
        int accA = 0;
        int accB = 0;
        int feedback = 0;

        for ( int i = 0; i < 8; ++i )
        {
            // Each state word is two key bytes in big-endian order; for example, 0x12 and 0x34
            // give 0x1234. The state is reloaded on every call, so separate calls do not chain.
            this.state[i] = ( keyBytes[i << 1] << 8 & '\uff00' ) + ( keyBytes[( i << 1 ) + 1] & 255 );
        }

        for ( int position = 0; position < length; ++position )
        {
            int x = 0;
            int mix = 0;

            for ( int round = 0; round < 8; ++round )
            {
                int t = x ^ this.state[round];
                int pos = accB + round;
                int next = pos * 20021 + accA;
                accA = t * 346;
                accB = next + accA;
                x = t * 20021;
                x += 1;
                mix ^= x ^ accB;
            }

            byte in = input[position + inputOffset];

            // The feedback always comes from the plaintext: encryption takes it before the XOR and
            // decryption takes it after, so both sides keep the same state.
            if ( !decrypt )
            {
                // Multiplying by 257 copies the byte into both halves of a 16-bit value; for
                // example, 0x41 becomes 0x4141.
                feedback = ( in & 255 ) * 257;
            }

            in = ( byte ) ( in ^ ( mix >> 8 ) ^ mix );

            if ( decrypt )
            {
                feedback = ( in & 255 ) * 257;
            }

            for ( int i = 0; i < 8; ++i )
            {
                this.state[i] ^= feedback;
            }

            output[position] = in;
        }

    }
}
