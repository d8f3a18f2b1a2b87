/*
 * Reads an image's width and height from its leading bytes without decoding pixels, and removes
 * GIF application extensions in place. readImageSize tests GIF, BMP and JPEG signatures in turn.
 * It reads fixed header offsets for GIF and BMP and walks the segments of a JPEG.
 * stripGifExtensions walks the GIF extension blocks after the color table, sizing each one with
 * skipSubBlocks.
 */
package unnamed;

public final class ImageSniffer {
   private ImageSniffer() {
   }

   // Returns 2 for GIF, 1 for BMP, 3 for JPEG, 99 if unknown; fills in the image size.
   public static int readImageSize(byte[] data, IntSize target) {
      // Each branch sets width and height. Any reading error leaves both at 0.
      int mode = 99;
      if (data == null) {
         target.width = 0;
         target.height = 0;
         return 99;
      } else {
         ByteReader imageReader;
         // GIF: width and height are 16-bit values right after the 6-byte signature and version.
         if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
            imageReader = new ByteReader(data, false);
            mode = 2;

            try {
               imageReader.skip(6);
               target.width = imageReader.readShort();
               target.height = imageReader.readShort();
            } catch (Exception e) {
               target.width = 0;
               target.height = 0;
            }
         } else if (data[0] == 66 && data[1] == 77) {
            imageReader = new ByteReader(data, false);
            mode = 1;

            try {
               // BMP: skipping 10 bytes, the 4-byte data offset and the 4-byte info header size
               // leaves the reader at byte 18, where the 32-bit width and then the height begin.
               imageReader.skip(10);
               imageReader.readInt();
               imageReader.skip(4);
               target.width = imageReader.readInt();
               target.height = imageReader.readInt();
            } catch (Exception e) {
               target.width = 0;
               target.height = 0;
            }
         } else if (data[0] == -1 && data[1] == -40 && data[2] == -1 && (byte)(data[3] & 240) == -32) {
            imageReader = new ByteReader(data, true);
            imageReader.skip(4);
            target.width = 0;
            target.height = 0;

            try {
               // The four skipped bytes are the two markers; the segment length counts its own two
               // bytes, hence the - 2.
               imageReader.skip((imageReader.readShort() & 65535) - 2);

               // Walk the JPEG segments until a start-of-frame marker is found.
               while(true) {
                  if (imageReader.readByte() != -1) {
                     return 99;
                  }

                  byte marker = imageReader.readByte();
                  // A start of scan (0xDA) or end of image (0xD9) reached before any frame header
                  // means no size is available.
                  if (marker == -38 || marker == -39) {
                     return 99;
                  }

                  switch(marker) {
                  // Start-of-frame markers 0xC0 to 0xCF, except 0xC4, 0xC8 and 0xCC. Past the
                  // 2-byte length and 1-byte precision, height comes before width.
                  case -64:
                  case -63:
                  case -62:
                  case -61:
                  case -59:
                  case -58:
                  case -57:
                  case -55:
                  case -54:
                  case -53:
                  case -51:
                  case -50:
                  case -49:
                     imageReader.skip(3);
                     target.height = imageReader.readShort() & 65535;
                     target.width = imageReader.readShort() & 65535;
                     imageReader.skip(1);
                     return 3;
                  default:
                     imageReader.skip((imageReader.readShort() & 65535) - 2);
                  }
               }
            } catch (Exception e) {
               // A read past the data lands here, with size 0 and mode still 99.
               target.width = 0;
               target.height = 0;
               return mode;
            }
         } else {
            target.width = 0;
            target.height = 0;
            mode = 99;
         }

         return mode;
      }
   }

   // Removes GIF application extension blocks in place and returns the new data length.
   public static int stripGifExtensions(byte[] data) {
      int newSize = data.length;

      try {
         if (data[0] == 71 && data[1] == 73 && data[2] == 70) {
            // 13 bytes of header and screen descriptor come before the global color table, if its
            // flag (bit 7) is set. Low bits of 2 give (1 << 3) * 3 = 24 table bytes.
            int pos = 13;
            int tableSize = (data[10] & 0x80) == 0 ? 0 : (1 << (data[10] & 7) + 1) * 3;
            pos += tableSize;

            // Only extension blocks (introducer 0x21) are visited; the first other byte, such as
            // an image descriptor, ends the walk.
            for(byte next = data[pos]; next == 33; next = data[pos]) {
               byte label = data[pos + 1];
               pos += 2;
               int blockSize;
               // Label 0xFF: later bytes shift left over the introducer, label and sub-blocks, and
               // pos steps back so the next block is read where the removed one began. One 11-byte
               // sub-block plus terminator measures 13, so newSize drops by 15. The array keeps
               // its length, and only the first newSize bytes count.
               if (label == -1) {
                  blockSize = skipSubBlocks(data, pos);
                  System.arraycopy(data, pos + blockSize, data, pos - 2, data.length - (pos + blockSize));
                  newSize -= blockSize + 2;
                  pos -= 2;
               } else {
                  blockSize = skipSubBlocks(data, pos);
                  pos += blockSize;
               }
            }
         }
      } catch (IndexOutOfBoundsException e) {
      }

      return newSize;
   }

   // Returns the total length of the sub-block chain starting at offset, terminator included.
   private static int skipSubBlocks(byte[] data, int offset) {
      boolean lastBlock = false;
      int index = 0;

      // Each sub-block is a length byte plus that many bytes, and a zero length ends the chain.
      // Lengths 3 then 0 give 4 + 1 = 5.
      while(!lastBlock) {
         int size = data[offset + index] & 255;
         index += size + 1;
         if (size == 0) {
            lastBlock = true;
         }
      }

      return index;
   }
}
