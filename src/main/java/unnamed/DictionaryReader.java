/*
 * Opens a MOBI book, checks its metadata and turns a text position into a decoded LayoutPosition
 * covering the record that holds it. The constructor reads record 0 into the DrmDecoder header,
 * deletes the book when validation fails, and configures CharClass for the code page. readEntry
 * maps a position to a record and strips its trailing entries, then decrypts when the header flags
 * ask. It decompresses raw, LZ77 or 0x48-format data, decodes it and keeps the result in a
 * two-entry cache. blockIndex and inflater are built lazily, and close releases the data source
 * and drops the cache.
 */
package unnamed;

import java.io.IOException;

/**记录/页读取器，解压并缓存页面。*/
public final class DictionaryReader {
   /**记录的MOBI文件名。*/
   private final String name;

   /**记录的MOBI文件。*/
   private final PdbReader dataSource;
   /**MOBI文件的Mobi标头。*/
   public final DrmDecoder header;

   /**书籍解压器。*/
   private Decompressor inflater;
   /**分块索引查找器。*/
   private PageIndex blockIndex;
   /**当前块编号。*/
   private int currentBlock;
   /**块总数。*/
   private final int blockCount;

   /**页面大小（字节）*/
   private int recordSize = -1;

   /**条目。*/
   private LayoutPosition cachedEntry = null;
   /**上一个条目。*/
   private LayoutPosition previousEntry = null;

   /**
    * A BookException, including the expired one, passes through after close, while any other
    * exception becomes a corrupted BookException. close tolerates dataSource still being null.
    */
   public DictionaryReader(String file, FileStorage storage, ChecksumCodec encoder) throws BookException {
      try {
         this.name = file;

         this.dataSource = storage.openBook(file);
         byte[] metadata = this.dataSource.getRecord(0);
         this.header = new DrmDecoder(this.dataSource.getHeader(), metadata, false);

         // 验证元数据的完整性。
         if (!this.header.validate(metadata, encoder, this.name)) {
            // A failed validation removes both the file named by mbpPathFor and the book itself
            // before throwing.
            storage.deleteFile(storage.mbpPathFor(this.name));
            storage.deleteFile(this.name);
            throw new BookException(BookException.expired);
         }

         // Block numbers start at 1 because record 0 holds the metadata, and lastRecordIndex is
         // the highest block readEntry accepts.
         this.currentBlock = 1;
         this.blockCount = this.header.lastRecordIndex;

         CharClass.configure(this.header.codePage);
      } catch (BookException e) {
         close();
         throw e;
      } catch (Exception e) {
         close();
         throw new BookException(BookException.corrupted);
      }
   }

   /**返回MOBI文件名。@return MOBI文件名*/
   public final String getName() {
      return this.name;
   }

   /**返回底层PDB阅读器。@return 阅读器*/
   public final PdbReader getDataSource() {
      return this.dataSource;
   }

   /**返回条目的结束索引。
    *@param entry 条目
    *@return 结束索引
    */
   public static int getEndOffset(LayoutPosition entry) {
      // Gives the first position past the entry: its offset plus the span set by setBaseIndex in
      // readEntry.
      return entry.offset + LayoutPosition.getBaseIndex(entry);
   }

   /**返回给定索引和范围内的条目。
    *@param 索引或偏移量
    *@return 条目
    */
   public final LayoutPosition readEntry(int index) {
      // On a cache hit, only the transform is moved to the new relative position. The same object
      // is mutated and returned, so an earlier result held by a caller changes too.
      if (this.cachedEntry !=null &&this.cachedEntry.offset<=index &&index<this.header.textLength &&this.cachedEntry.offset+LayoutPosition.getBaseIndex(this.cachedEntry)>index) {
         LayoutPosition.applyTransform(this.cachedEntry, index - this.cachedEntry.offset);
         return this.cachedEntry;
      }

      // A hit on the older entry swaps the two, keeping the most recently used one in cachedEntry.
      if (previousEntry != null && previousEntry.offset <= index && index < this.header.textLength && previousEntry.offset + LayoutPosition.getBaseIndex(previousEntry) > index) {
         LayoutPosition.applyTransform(previousEntry, index - previousEntry.offset);
         LayoutPosition swap = this.cachedEntry;
         this.cachedEntry = previousEntry;
         previousEntry = swap;
         return this.cachedEntry;
      }

      LayoutPosition textEntry = new LayoutPosition();

      byte[] buffer = null;
      int bufferLength = 0;
      int bufferCapacity = this.header.recordSize;

      int pageIndex;
      // For the 0x48 format, record boundaries come from the page index. Otherwise records are
      // fixed-size: with recordSize 4096, index 10000 gives record 3, whose text starts at 8192.
      if ((header.compression & 0xff) == 0x48) {
         if (blockIndex == null) initBlockIndex();
         pageIndex = blockIndex.findIndex(index);
      } else {
         pageIndex = index / header.recordSize + 1;
      }
      this.currentBlock = pageIndex;

      // Out-of-range positions return null without touching the cache.
      if (this.currentBlock <= 0 || this.currentBlock > this.blockCount || index >= this.header.textLength) {
         return null;
      }

      byte[] pRecord = this.dataSource.getRecord(this.currentBlock);
      byte[] copy = new byte[pRecord.length];
      System.arraycopy(pRecord, 0, copy, 0, pRecord.length);
      pRecord = copy;

      // 计算尾随条目的总长度。
      int flags = this.header.extraRecordDataFlags & ~1;
      // Each set flag bit above bit 0 marks one trailing entry, removed from the end in turn. Its
      // size is read backwards, 7 bits per byte, with earlier bytes more significant, until a byte
      // with its high bit set. A record ending 0x81 0x02 sheds 2 | 1 << 7 = 130 bytes.
      int trailerLength = 0;
      int remaining = pRecord.length;
      while (flags != 0) {
         if ((flags & 1) > 0) {
            int entryLength = 0, shift = 0, counter = 0, k = remaining;
            do {
               counter |= ((k = k - 1) > -1 && (pRecord[k] & 0x80) != 0)
                       ? 1 : 0;
               entryLength |= (pRecord[k] & 0x7F) << shift;
               shift += 7;
            } while (counter == 0 && shift < 28 && k > 0);
            trailerLength += entryLength;
            remaining -= entryLength;
         }
         flags >>= 1;
      }

      // 解密和复制记录。
      byte[] recordData = new byte[pRecord.length - trailerLength];

      // padLength first holds the UTF-8 tail size from getPadLength, and after decompression the
      // number of tail bytes appended to the output.
      int padLength = 0;
      if (this.header.flags != 0) {
         KeyStreamCipher cipher = new KeyStreamCipher();
         // In the 0x48 format, the tail is read from the still-encrypted record and copied across
         // undeciphered. Otherwise the whole record is deciphered first and the tail is read from
         // the result.
         if ((this.header.compression & 0xff) == 0x48) {
            // CDIC格式需要注意尾随数据。
            padLength = getPadLength(pRecord, pRecord.length - trailerLength, this.header.codePage);
            int end = pRecord.length - trailerLength - padLength;
            cipher.transform(this.header.getKey(), pRecord, 0, recordData, 0, end, true);
            System.arraycopy(pRecord, end, recordData, end, padLength);
         } else {
            cipher.transform(this.header.getKey(), pRecord, 0, recordData, 0, pRecord.length - trailerLength, true);
            padLength = getPadLength(recordData, recordData.length, this.header.codePage);
         }
      } else {
         System.arraycopy(pRecord, 0, recordData, 0, pRecord.length - trailerLength);
         padLength = getPadLength(recordData, recordData.length, this.header.codePage);
      }

      // 解压缩
      switch (this.header.compression & 0xff) {
         // Uncompressed UTF-8 records drop only their last byte, and the tail count is not added.
         case 0x01: {
            // 无压缩格式
            buffer = recordData;
            bufferLength = recordData.length;
            if (this.header.codePage == 65001) {
               // 不计填充长度。
               padLength = 0;
               // 去掉末尾字节。
               bufferLength--;
            }
            break;
         }
         case 0x48: {
            // CDIC格式
            if (this.inflater == null) {
               try {
                  // On failure the buffer stays null, so this call returns null and the next one
                  // tries to build the decompressor again.
                  this.inflater = new Decompressor(this.dataSource, this.header.huffmanRecordOffset, this.header.huffmanRecordCount);
               } catch (IOException e) {
                  this.inflater = null;
               }
               if (this.inflater == null) {
                  break;
               }
            }
            if (this.blockIndex == null) {
               initBlockIndex();
            }
            // 分配缓冲区
            bufferCapacity = this.blockIndex.lookup(this.currentBlock);
            // The buffer has room for the record's decompressed size plus the tail, which
            // copyTrailer appends after the output; the tail is not decompressed.
            buffer = new byte[bufferCapacity + padLength];
            bufferLength = this.inflater.decompress(recordData, buffer, recordData.length - padLength);
            padLength = copyTrailer(buffer, bufferLength, recordData, this.header.codePage);
            break;
         }
         case 0x02: {
            // LZ77压缩格式
            buffer = new byte[this.header.recordSize + 0x10];
            int l = 0;
            for (int r = 0, k = 0, c = 0, limit = recordData.length - padLength; r < limit;) {
               // Control byte c works as follows. Values 1-8 copy the next c bytes literally, and
               // 0 and 9-0x7f stand for themselves. Values 0xc0-0xff give a space and then c ^
               // 0x80. Values 0x80-0xbf start a pair whose bits 3-13 give the distance and whose
               // bits 0-2 plus 3 give the length.
               if ((c = recordData[r++] & 0xff) > 0x00 && c < 0x09) {
                  // 从输入复制（无压缩）。
                  while (c-- != 0)
                     buffer[l++] = recordData[r++];
               } else if (c < 0x80) {
                  // 单字节
                  buffer[l++] = (byte)c;
               } else if (c >= 0xc0) {
                  // 单字节加空格。
                  buffer[l++] = 0x20;
                  buffer[l++] = (byte)(c ^ 0x80);
               } else {
                  // 两个字节
                  k = (c << 8) + (recordData[r++] & 0xff);
                  // For example, 0x80 0x2a gives 42, so distance 42 >> 3 = 5 and length (42 & 7) +
                  // 3 = 5. Copying one byte at a time lets a run overlap and repeat its own
                  // output.
                  int m = (k & 0x3fff) >> 3;
                  // 就地复制。
                  for (c = (k & 7) + 3; c-- != 0; l++){
                     buffer[l] = buffer[l - m];
                  }
               }
            }
            bufferLength = l;
            padLength = copyTrailer(buffer, bufferLength, recordData, this.header.codePage);
            break;
         }
         default: {
            // With unknown compression, buffer stays null and the check below returns null.
            padLength = 0;
         }
      }

      int rawLength = bufferLength + padLength;
      int start = 0;
      // 不支持的格式
      if (buffer == null) return null;
      // 跳过前导UTF-8尾随字符。
      if (this.header.codePage == 65001 && buffer != null) {
         // Continuation bytes cannot begin a UTF-8 character, so any at the start are skipped
         // before decoding.
         start = WidthTable.countLeadingContinuation(buffer);
      }
      // 解码为Unicode
      textEntry.data = CharClass.decodeMasked(buffer, start, rawLength - start, this.header.codePage);
      if (textEntry.data == null) return null; // 解码失败。
      // 计算索引和偏移量。
      if ((header.compression & 0xff) == 0x48) {
         if (blockIndex == null) initBlockIndex();
         // Offsets mirror the record lookup: the page index for 0x48, otherwise (block - 1) *
         // recordSize.
         textEntry.offset = blockIndex.getOffset(this.currentBlock);
      } else {
         textEntry.offset = (this.currentBlock - 1) * header.recordSize;
      }
      // 现在计算变换。
      // 仅适用于UTF-8
      if (this.header.codePage == 65001) {
         LayoutPosition.setTransform(textEntry, new WidthTable(buffer, rawLength, index - textEntry.offset));
      }
      // 然后应用转换状态。
      LayoutPosition.applyTransform(textEntry, index - textEntry.offset);
      // 更新条目长度。
      textEntry.count = textEntry.data.length;
      // 记录块容量，末块只到文本结尾。
      LayoutPosition.setBaseIndex(textEntry, Math.min(bufferCapacity, this.header.textLength - textEntry.offset));

      if (textEntry.data == null) return null; // 范围错误

      // 缓存结果。
      this.previousEntry = this.cachedEntry;
      // The span set above is the capacity capped at the remaining text; for example, textLength
      // 10000 at offset 8192 gives 1808, which the cache checks use. The new entry goes first, and
      // the older previous entry is dropped.
      this.cachedEntry = textEntry;
      return this.cachedEntry;
   }

   private void initBlockIndex() {
      // The same index supplies the record for a position, its starting offset and its capacity.
      this.blockIndex = new PageIndex(dataSource,header.indexOffset,header.indexRecordCount);
   }

   /**返回给定块。
    *@param 当前块 (1..N)
    *@return 块或null
    */
   public final byte[] readRawBlock(int currentBlock) {
      // Block numbers are 1-based from firstImageRecord: 50 and block 3 give record 52. Results at
      // or below 0, or past the record count, give null.
      int record = this.header.firstImageRecord + currentBlock - 1;
      return (record >= this.dataSource.getRecordCount() || record <= 0) ? null : this.dataSource.getRecord(record);
   }

   /**设置查找时的记录大小。*/
   public final void setRecordSize(int lineStart, int pageWidth, int textSize) {
      // This evaluates as (lineStart * pageWidth * 14 / (textSize * textSize)) >> 3, so 10, 480
      // and 12 give 67200 / 144 = 466, then 58. A textSize of 0 throws ArithmeticException.
      this.recordSize = lineStart * pageWidth * 14 / (textSize * textSize) >> 3;
   }

   /**返回给定偏移量处的记录。*/
   public final int getRecordIndex(int offset) {
      // Uses this estimate rather than the header's record size. With size 58, offset 120 gives 3;
      // an unset size of -1 or a negative offset gives 1.
      return this.recordSize <= 0 ? 1 : offset < 0 ? 1 : (offset / this.recordSize + 1);
   }

   /**返回给定记录的偏移量。*/
   public final int getRecordOffset(int index) {
      // Inverse of getRecordIndex: index 3 with size 58 gives 116, and an index below 1 gives 0.
      return index < 1 ? 0 : (index - 1) * this.recordSize;
   }

   /**关闭书籍并释放资源。*/
   public final void close() {
      if (this.dataSource != null) {
         this.dataSource.close();
      }
      this.cachedEntry = null;
      this.previousEntry = null;
   }

   /**复制记录尾部的尾部信息。
    *@param dst 目标
    *@param i 目标索引
    *@param src 源
    *@param codepage UTF-8暗示尾部！
    *@return 复制的字节数
    */
   private static int copyTrailer(byte[] dst, int i, byte[] src, int codepage) {
      if (codepage == 65001) {
         // The low nibble of the last source byte counts the tail bytes just before it, which are
         // copied to dst at i. Unlike getPadLength, the count byte is excluded: 0x02 copies two
         // bytes and returns 2.
         int padLen = src[src.length - 1] & 0x0f;
         System.arraycopy(src, src.length - padLen - 1, dst, i, padLen);
         return padLen;
      }
      return 0;
   }

   /**获取复制记录尾部的长度。
    *@param data 数据
    *@param length 数据长度
    *@param codepage UTF-8暗示尾部！
    *@return 尾部长度
    */
   private static int getPadLength(byte[] data, int length, int codepage) {
      if (codepage == 65001) {
         // Counts the tail including its count byte, so 0x02 gives 3; other code pages have no
         // tail.
         return (data[length - 1] & 0x0f) + 1;
      }
      return 0;
   }
}
