package unnamed;

/**
 * The Windows-1252 code page: bytes 0x80 to 0x9F stand for other chars than in Latin-1.
 */
final class Charset {
    // The chars of 0x80 to 0x9F; the five bytes the code page leaves undefined stand for themselves.
    static final char[] CP1252 = {
        '\u20ac', '\u0081', '\u201a', '\u0192', '\u201e', '\u2026', '\u2020', '\u2021',
        '\u02c6', '\u2030', '\u0160', '\u2039', '\u0152', '\u008d', '\u017d', '\u008f',
        '\u0090', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022', '\u2013', '\u2014',
        '\u02dc', '\u2122', '\u0161', '\u203a', '\u0153', '\u009d', '\u017e', '\u0178'
    };

    /**
     * Returns the char of a Windows-1252 byte value; any other value is returned as it is.
     */
    static int toUnicode(int value) {
        if (value >= 0x80 && value < 0xA0) {
            return CP1252[value - 0x80];
        }
        return value;
    }
}
