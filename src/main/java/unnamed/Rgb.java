package unnamed;

final class Rgb {

    /**
     * Creates a new RGB instance with given color channels
     */
    Rgb(final int red, final int green, final int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * Get the red channel
     */
    final int getRed() {
        return red;
    }

    /**
     * Get the green channel
     */
    final int getGreen() {
        return green;
    }

    /**
     * Get the blue channel
     */
    final int getBlue() {
        return blue;
    }

    /**
     * Mixes two colors per channel, weighting the background 5/8 and the
     * foreground 3/8.
     */
    static int blend(final int background, final int foreground) {
        // Only the low three bytes are blended, and the result has no top byte. Each channel stays
        // within 0 to 255: a background of 0xFF with a foreground of 0x00 gives 1275 >>> 3 = 159.
        int a = background;
        int b = foreground;
        int value = 0;

        for (int i = 0; i < 3; i++) {
            value += ((((a & 0xff) * 5) + ((b & 0xff) * 3)) >>> 3) << (8 * i);
            a >>>= 8;
            b >>>= 8;
        }

        return value;
    }

    private final int red;
    private final int green;
    private final int blue;
}
