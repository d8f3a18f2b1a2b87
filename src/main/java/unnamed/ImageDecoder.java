/*
 * Decodes image bytes into a BitmapHolder no larger than a requested size by keeping every step-th
 * pixel in each direction. ImageSniffer reports a type and source size; types 2 and 3 are decoded
 * by the platform's Image.createImage and then subsampled from getRGB output, while type 1 is
 * parsed by hand from a header, a palette and uncompressed or run-length pixel data. Any other
 * type, and any RuntimeException while decoding, yields null. The int overload turns a zoom level
 * into a target size and hands off to the size overload.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageDecoder {

    /**
     * The holder carries the decoded image's own width and height, which can be smaller than
     * targetSize.
     */
    public final BitmapHolder decode(byte[] data, IntSize targetSize) {
        if ((targetSize.height <= 0) || (targetSize.width <= 0)) {
            return null;
        }
        Image decoded = null;
        IntSize size = new IntSize();
        // The sniffed size only feeds isScaled; types 2 and 3 recompute the step from the decoded
        // image, and type 1 reads its size from the header.
        int imageType = ImageSniffer.readImageSize(data, size);
        // finalSize is a new IntSize built from targetSize; the type-1 branch overwrites its
        // fields with the output size.
        IntSize finalSize = new IntSize(targetSize);
        boolean isScaled = false;

        // Flags sources larger than the target in either dimension, but only when size.height exceeds
        // 3.
        if ((size.height > finalSize.height || size.width > finalSize.width) && size.height > 3) {
            isScaled = true;
        }

        // Type 2 data is passed through stripGifExtensions before the platform decoder sees it.
        if (imageType == 2 || imageType == 3) {
            if (imageType == 2) {
                ImageSniffer.stripGifExtensions(data);
            }
            try {
                // A decode failure such as IllegalArgumentException, a RuntimeException, returns
                // null instead of propagating.
                decoded = Image.createImage(data, 0, data.length);
            } catch (RuntimeException ex) {
                return null;
            }

            int chunkHeight = decoded.getHeight();
            int chunkWidth = decoded.getWidth();
            // The step is one more than the larger truncated ratio; e.g. 200 by 100 with a 50 by
            // 50 target gives 199 / 50 = 3 and 99 / 50 = 1, so step 4 and a 50 by 25 result.
            int verticalStep = (chunkHeight - 1) / targetSize.height;
            int horizontalStep = (chunkWidth - 1) / targetSize.width;
            int step = 1;
            if ((horizontalStep >= 0) && (verticalStep >= 0)) {
                if (horizontalStep > verticalStep) {
                    step = horizontalStep + 1;
                } else {
                    step = verticalStep + 1;
                }
            }
            if (step > 1) {

                // Rounds the scan length up to a multiple of 4, e.g. 201 becomes 204; getRGB is
                // given this pitch, so each row starts pitch ints after the last.
                int pitch = (chunkWidth + 3) & ~3;
                int[] pixels = new int[pitch * chunkHeight];
                decoded.getRGB(pixels, 0, pitch, 0, 0, chunkWidth, chunkHeight);
                // Integer division can drop a last partial block; each side is clamped to at least
                // one pixel.
                int outWidth = chunkWidth / step;
                int outHeight = chunkHeight / step;
                if (outWidth <= 0) {
                    outWidth = 1;
                }
                if (outHeight <= 0) {
                    outHeight = 1;
                }
                int[] downscaled = new int[outWidth * outHeight];
                for (int y = 0; y < outHeight; y++) {
                    int sourceRow = y * step * pitch;
                    int targetRow = y * outWidth;
                    for (int x = 0; x < outWidth; x++) {
                        // Keeps the top-left pixel of each step-by-step block; no averaging is
                        // done.
                        downscaled[targetRow + x] = pixels[sourceRow + x * step];
                    }
                }
                // processAlpha is true, so alpha read by getRGB survives the scaling.
                decoded = Image.createRGBImage(downscaled, outWidth, outHeight, true);
            }
        } else if (imageType == 1) {
            try {
                // Header fields come from fixed offsets: pixel data start at 10, width 18, height
                // 22, bits per pixel 28, compression 30, palette count 46, palette entries from
                // 54. Any RuntimeException in this block, such as an index out of range on a short
                // array, returns null.
                int dataOffset = ByteReader.readIntAt(data, 10, false);

                int chunkWidth = ByteReader.readIntAt(data, 18, false);
                int chunkHeight = ByteReader.readIntAt(data, 22, false);
                int transparentIndex = ByteReader.readShortAt(data, 26);
                int bpp = ByteReader.readShortAt(data, 28);
                int compression = ByteReader.readIntAt(data, 30, false);
                int paletteSize = ByteReader.readIntAt(data, 46, false);

                if ((chunkWidth <= 0) || (chunkHeight <= 0) || (dataOffset < 0) || (dataOffset >= data.length)) {
                    return null;
                }

                // Same step rule as above, but the output size rounds up here: 200 by 100 with
                // step 4 gives 199 / 4 + 1 = 50 by 99 / 4 + 1 = 25.
                int verticalStep = (chunkHeight - 1) / finalSize.height;
                int horizontalStep = (chunkWidth - 1) / finalSize.width;
                int step = 1;
                if ((horizontalStep >= 0) && (verticalStep >= 0)) {
                    if (horizontalStep > verticalStep) {
                        step = horizontalStep + 1;
                    } else {
                        step = verticalStep + 1;
                    }
                }
                finalSize.width = ((chunkWidth - 1) / step + 1);
                finalSize.height = ((chunkHeight - 1) / step + 1);

                // values below 2 mean there is no transparent palette entry
                if (transparentIndex >= 2) {
                    // A value of 2 maps to palette entry 0, 3 to entry 1, and so on.
                    transparentIndex -= 2;
                } else {
                    transparentIndex = -1;
                }

                if ((paletteSize == 0) && (bpp <= 8)) {
                    // A count of 0 means a full palette for the depth: 16 entries at 4 bits, 256
                    // at 8.
                    paletteSize = 1 << bpp;
                }
                // Rejects counts whose 4-byte entries from offset 54 would pass the end of data;
                // e.g. a 1078-byte array allows (1078 - 54) >> 2 = 256.
                if ((paletteSize < 0) || (paletteSize > ((data.length - 54) >> 2))) {
                    return null;
                }

                // palette colours are made opaque, the transparent entry becomes 0
                int[] palette = null;
                if (paletteSize > 0) {
                    palette = new int[paletteSize];
                    for (int index = 0; index < paletteSize; index++) {
                        // Masking keeps the low 24 bits and subtracting 16777216 then sets the top
                        // byte, e.g. 0x123456 becomes 0xFF123456.
                        int rgb = ByteReader.readIntAt(data, 54 + (index << 2), false) & 0xffffff;
                        if (index == transparentIndex) {
                            palette[index] = (0);
                        } else {
                            palette[index] = rgb - 16777216;
                        }
                    }
                }

                // Bytes from the pixel data start to the end, used by the 4-bit and run-length
                // size checks.
                int available = data.length - dataOffset;
                int[] pixels = null;
                if (compression == 0) {
                    if (bpp == 8) {
                        pixels = new int[finalSize.width * finalSize.height];
                        // Source rows are padded to a multiple of 4 bytes; output row y reads
                        // source row (finalSize.height - 1 - y) * step, so rows are taken in
                        // reverse order, and rowIndex jumps step bytes per output column.
                        int rowStride = chunkWidth + 3 & ~3;
                        for (int y = 0; y < finalSize.height; y++) {
                            int rowIndex = dataOffset + rowStride * (finalSize.height - 1 - y) * step;

                            for (int i = 0; i < finalSize.width; i++) {
                                pixels[i + y * finalSize.width] = palette[data[rowIndex] & 0xff];
                                rowIndex += step;
                            }
                        }
                    } else if (bpp == 4) {
                        // Each of pairCount bytes holds two 4-bit palette indices, high nibble
                        // first; an odd width leaves one more pixel in the high nibble of the next
                        // byte.
                        int pairCount = chunkWidth >> 1;
                        if (pairCount > available) {
                            return null;
                        }
                        pixels = new int[finalSize.width * finalSize.height];
                        // The shift binds after the addition, so the row length is (chunkWidth +
                        // 7) >> 1 rounded down to a multiple of 4; width 5 gives 12 >> 1 = 6, then
                        // 4, covering the 3 bytes of five nibbles.
                        int rowStride = (chunkWidth + 7 >> 1) & ~3;
                        int[] row = new int[chunkWidth];

                        // Each sampled row is unpacked in full into row, then every step-th entry
                        // is copied to pixels.
                        for (int y = 0; y < finalSize.height; y++) {
                            int rowIndex = dataOffset + rowStride * (finalSize.height - 1 - y) * step;
                            for (int i = 0; i < pairCount; i++) {
                                int temp = data[rowIndex++] & 0xff;
                                row[i << 1] = palette[temp >> 4];
                                row[(i << 1) + 1] = palette[temp & 0xf];
                            }

                            if ((chunkWidth & 0x1) != 0) {
                                row[chunkWidth-1] = palette[(data[rowIndex] & 0xff) >> 4];
                            }

                            for (int i = 0; i < finalSize.width; i++) {
                                pixels[i + y * finalSize.width] = row[i * step];
                            }
                        }
                    }
                } else if ((compression == 2) || (compression == 1)) {
                    // a run or delta of at most 255 pixels takes at least one byte of data
                    if (chunkWidth > (long) available * 255) {
                        return null;
                    }
                    pixels = new int[finalSize.width * finalSize.height];
                    int[] row = new int[chunkWidth];

                    int x = 0;
                    int y = chunkHeight - 1;
                    int position = dataOffset;
                    // after a zero byte: 0 ends a line, 1 ends the bitmap, 2 is a delta, others start an absolute run
                    decodeLoop:
                    while (true) {
                        if (data[position] == 0) {
                            position++;
                            switch (data[position]) {
                                case 0:
                                    if (y % step == 0) {
                                        int targetRow = y / step;
                                        for (int column = 0; column < finalSize.width; column++) {
                                            pixels[column + targetRow * finalSize.width] = row[column * step];
                                        }
                                    }
                                    position++;
                                    x = 0;
                                    // After the last line y drops below 0; this break leaves the
                                    // switch, and the break after the switch ends the loop.
                                    if (--y < 0) {
                                        break;
                                    }
                                    continue;
                                case 1:
                                    break;
                                case 2: {
                                    position++;
                                    // Delta: dx and dy are unsigned bytes; each of the dy lines is
                                    // flushed with its sampled columns cleared, then x moves right
                                    // by dx and decoding goes on.
                                    int dx = data[position++] & 0xff;
                                    int dy;
                                    if ((dy = data[position++] & 0xff) < 0) {
                                        dy = 0;
                                    }

                                    do {
                                        if (dy <= 0) {
                                            x += dx;
                                            continue decodeLoop;
                                        }
                                        if (y % step == 0) {
                                            int targetRow = y / step;
                                            for (int column = 0; column < finalSize.width; column++) {

                                                pixels[column + targetRow * finalSize.width] = row[column * step];
                                                row[column * step] = 0;
                                            }
                                        }
                                        y--;
                                        dy--;
                                    } while (y >= 0);
                                    break;
                                }
                                default: {
                                    // Absolute run: the escape byte is itself the pixel count,
                                    // followed by one index per byte in mode 1, or two nibble
                                    // indices per byte in mode 2 with writes past chunkWidth
                                    // skipped.
                                    int runLength = data[position++] & 0xff;
                                    if (compression == 1) {
                                        while (runLength > 0) {
                                            row[x++] = palette[data[position++] & 0xff];
                                            runLength--;
                                        }
                                    } else {
                                        while (runLength > 1) {
                                            int temp = data[position++] & 0xff;
                                            if (x < chunkWidth) {
                                                row[x++] = palette[temp >> 4];
                                            }
                                            if (x < chunkWidth) {
                                                row[x++] = palette[temp & 0xf];
                                            }
                                            runLength -= 2;
                                        }
                                        if ((runLength == 1) && (x < chunkWidth)) {
                                            row[x++] = palette[(data[position++] & 0xff) >> 4];
                                        }
                                    }
                                    // Skips a byte when position is odd, so the next code starts
                                    // at an even offset in data.
                                    if ((position & 0x1) != 0) {
                                        position++;
                                    }
                                    continue;
                                }
                            }
                            break;
                        }

                        // Encoded run: a count byte and one colour byte; in mode 2 the colour
                        // byte's two nibbles alternate, e.g. count 5 with 0x12 writes entries 1,
                        // 2, 1, 2, 1.
                        int count = data[position++] & 0xff;
                        if (compression == 1) {
                            int color = palette[data[position++] & 0xff];
                            while (count > 0) {
                                row[x++] = color;
                                count--;
                            }
                            continue;
                        }
                        int temp = data[position++] & 0xff;
                        int color1 = palette[temp >> 4];
                        int color2 = palette[temp & 0xf];
                        while (count > 1) {
                            if (x < chunkWidth) {
                                row[x++] = color1;
                            }
                            if (x < chunkWidth) {
                                row[x++] = color2;
                            }
                            count -= 2;
                        }
                        if ((count == 1) && (x < chunkWidth)) {
                            row[x++] = color1;
                        }
                    }
                }

                // The transparent palette entry is 0, whose alpha is 0, so it stays see-through in
                // the ARGB image.
                decoded = Image.createRGBImage(pixels, finalSize.width, finalSize.height, true);
            } catch (RuntimeException ex) {
                return null;
            }
        }
        if(decoded!=null)
        return new BitmapHolder(decoded, decoded.getWidth(), decoded.getHeight(), isScaled);
        else
        return null;

    }

    /**
     * Shrinks each side by zoomLevel - 1. With 3 and a source of 200 by 100, the target is 199
     * / 2 = 99 by 99 / 2 = 49. A value of 1 keeps the source size, and anything below 1 returns
     * null.
     */
    public final BitmapHolder decode(byte[] data, int zoomLevel) {
        if (zoomLevel < 1) {
            return null;
        }
        IntSize size = new IntSize();
        // The returned type is not checked here; the size overload sniffs again and returns null
        // for an unrecognised type. A zero width or height becomes 1 after the clamps below, so
        // the size overload's positivity check passes.
        ImageSniffer.readImageSize(data, size);
        IntSize targetSize;
        if (zoomLevel > 1) {
            targetSize = new IntSize((size.width - 1) / (zoomLevel - 1), (size.height - 1) / (zoomLevel - 1));
        } else {
            targetSize = new IntSize(size.width, size.height);
        }
        if (targetSize.width <= 0) {
            targetSize.width = 1;
        }
        if (targetSize.height <= 0) {
            targetSize.height = 1;
        }

        return decode(data, targetSize);
    }
}
