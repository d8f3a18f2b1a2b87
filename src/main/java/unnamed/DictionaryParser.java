/*
 * Reads the EXTH metadata records that follow the MOBI header into Payload objects, decoding
 * text-typed ones with the header's code page, and moves them to and from a data stream. parse
 * checks the version, the EXTH flag and the record count, then walks the records in sequence and
 * stores them in the sections field. getSections and getInfo read that field, so they see null
 * until parse has run. extractInfo turns any section array into a SelectionState holding the
 * type-100 strings and the integers of types 202 and 203. writeSections and readSections share one
 * layout: a count, then for each record its type, a binary flag, and either length-prefixed bytes
 * or a writeUTF string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**解析MOBI记录0。*/
public final class DictionaryParser {
   /**记录部分*/
   private Payload[] sections;

   /**解析所有可提取的部分。
    *@param header Mobi标头
    *@param buffer MOBI文件
    *@throws FormatException 无效格式异常
    */
   public final void parse(MobiHeader header, byte[] buffer) throws FormatException {
      // 创建配置。
      TreeNode config = new TreeNode();
      // 设置Mobi标头。
      config.parent = header;

      // 不支持的格式？
      if (config.parent.mobiVersion < 4) {
         // Versions below 4 are rejected before any offset is read.
         throw new FormatException("File format too old. Must be FFV 4 at least.");
      }

      // 计算扩展头范围。
      config.first = new IntRange(config.parent.headerLength + 16, 0);
      // config is scratch state for the whole method: first is the EXTH range, starting
      // headerLength + 16 bytes in (232 gives 248); depth carries the code page to readSection;
      // last is the merged title, DRM and Huffman range; index ends as the record count.
      config.depth = config.parent.codePage;

      // 合并记录范围。
      config.last = new IntRange(config.parent.titleOffset, config.parent.titleLength);
      // The EXTH range is taken to end where the merged range starts, so all three spans are
      // combined before that start is used.
      config.last.merge(new IntRange(config.parent.drmOffset,config.parent.drmSize));
      config.last.merge(new IntRange(config.parent.huffmanTableOffset, config.parent.huffmanTableLength));
      // 如果没有。
      if (config.last.length == 0){
         // When the merged range is empty, the EXTH range runs to the end of the buffer.
         config.first.length = buffer.length - config.first.start;
      } else config.first.length = config.last.start - config.first.start;

      // 有额外的记录吗
      if ((config.parent.exthFlags & 0x40) == 0) {
         // 没有
      } else {
         // 读取EXTH魔数及偏移量8处的记录数。
         if (config.first.start < 0 || config.first.start > buffer.length - 12) {
            // Twelve bytes are needed so that both the magic at start and the count at start + 8
            // can be read inside the array.
            throw new FormatException("Invalid file format");
         }
         final IntPair pair = new IntPair();
         pair.first = readInt(buffer, config.first.start);
         pair.second = readInt(buffer, config.first.start + 8);
         if (pair.first != 0x45585448) {
            // 找不到EXTH头，MOBI格式无效。
            throw new FormatException("Invalid file format");
         }
         // 每条记录至少8字节，记录数不能超过剩余数据。
         if (pair.second > (buffer.length - config.first.start - 12) / 8) {
            // For example, a 1000-byte buffer with EXTH at 248 allows at most (1000 - 248 - 12) /
            // 8 = 92 records, and a larger count is refused before any array is allocated.
            throw new FormatException("Invalid file format");
         }
         // Without the 0x40 flag this is not set here, so no records are parsed.
         config.index = pair.second;
      }
      MobiHeader.appendHex(config.parent.name,config.parent.uniqueId);

      // 解析部分。
      if (config.index > 0) {
         // Records are read strictly in order. Each pass advances start past the current item: the
         // 12-byte header on the first pass, then the previous record by its own length field. It
         // then reads the record now at start. With no records an empty array is stored instead,
         // so getSections is non-null after a successful parse.
         this.sections = new Payload[config.index];
         for (int t = 0; t < config.index; t++) {
            int magic = readInt(buffer, config.first.start);
            int skip;
            if (magic == 0x45585448) {
               // 跳过EXTH头（12字节）。
               skip = 12;
            } else {
               // 偏移量4处为当前记录长度。
               final Span pair = new Span();
               pair.start = readInt(buffer,config.first.start);
               pair.end = readInt(buffer,config.first.start + 4);
               skip = pair.end;
            }
            config.first.start += skip;
            // Each record must have its 8-byte header and a length that fits in the rest of the
            // buffer before readSection copies it.
            if (!isSectionInBounds(buffer, config.first.start)) {
               throw new FormatException("Invalid file format");
            }
            this.sections[t] = readSection(buffer, config.first.start,
                    config.depth);
         }
      } else this.sections = new Payload[0];
   }

   /**返回解析的部分。@return 部分*/
   public final Payload[] getSections() {
      // Returns the field itself, which is null before parse has run.
      return this.sections;
   }

   /**返回书籍信息。*/
   public final TokenResult getInfo() {
      // Recomputed on every call from the current sections.
      return extractInfo(this.sections);
   }

   /**从部分中提取信息。
    *@param sections 部分
    *@return 状态
    */
   public static SelectionState extractInfo(Payload[] sections) {
      SelectionState state = new SelectionState();
      // 统计名称条目数量。
      int j = 0, t = 0;
      // The first pass only counts type-100 records, so the token array can be sized exactly.
      // Types 202 and 203 are read as ints from their first four bytes, and a later duplicate
      // overwrites an earlier one. A null array yields a state with nothing set.
      while (sections != null && t < sections.length) {
         switch (sections[t].getPriority()) {
            case 100: {
               j++;
               break;
            }
            case 202: {
               state.selectedIndex = ByteReader.readIntAt(
                                    sections[t].bytes, 0, true);
               break;
            }
            case 203: {
               state.index = ByteReader.readIntAt(sections[t].bytes, 0, true);
               break;
            }
         }
         t++;
      }
      // 准备条目数组。
      if (j > 0) {
         state.tokens = new String[j];

         // No null check is needed here because j > 0 means sections were found. j is reset to 0
         // and reused as the write position, which keeps the records in order.
         for (int i = j = 0; i < sections.length; i++){
            if (sections[i].getPriority() == 100) state.tokens[j++] = sections[i].text;
         }
      }
      return state;
   }

   /**将部分对象写入给定输出流。
    *@param out 流写入器
    *@param sections 要写入的部分
    *@throws IOException IO故障
    */
   public static void writeSections(DataOutputStream out, Payload[] sections) throws IOException {
      // A null array writes nothing, not even a count.
      if (sections != null) {
         // 写入计数。
         out.writeInt(sections.length);
         // 写入条目。
         for (int i = 0; i < sections.length; i++) {
            // 写入部分编号。
            out.writeInt(sections[i].getPriority());
            // 写入类型。
            out.writeBoolean(sections[i].binary);
            // Binary records are length-prefixed, while text goes through writeUTF, which limits
            // the encoded string to 65535 bytes.
            if (sections[i].binary) {
               // 写入字节数组。
               out.writeInt(sections[i].bytes.length);
               // 写入字节数组
               out.write(sections[i].bytes);
            } else {
               // 写入值。
               out.writeUTF(sections[i].text);
            }
         }
      }
   }

   /**从给定流中读取部分。
    *@param in 读取器
    *@return 部分数组
    *@throws IOException IO故障
    */
   public static Payload[] readSections(DataInputStream in) throws IOException {
      Payload[] sections = null;
      int count = in.readInt();
      // The count is used as read, with no bound, to size the array.
      sections = new Payload[count];
      for (int i = 0; i < count; i++) {
         int identifier = in.readInt();
         boolean isBinary = in.readBoolean();
         if (isBinary) {
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            // The flag selects the same branch writeSections took, so each record comes back as
            // bytes or as text, just as it was written.
            sections[i] = new Payload(data,identifier);
         } else {
            String value = in.readUTF();
            sections[i] = new Payload(value,identifier);
         }
      }
      return sections;
   }

   /**读取并解析记录的部分。
    *@param buffer MOBI文件
    *@param offset 偏移量
    *@param code 代码页
    *@return 部分
    */
   private static Payload readSection(byte[] buffer, int offset, int code) {
      final Span pair = new Span();
      pair.start = readInt(buffer,offset);
      pair.end = readInt(buffer,offset + 4);
      // The length at offset + 4 includes the 8-byte header, so a length of 20 yields 12 payload
      // bytes copied from offset + 8. The type at offset becomes the priority.
      Payload section = new Payload(new byte[pair.end- 8], pair.start);
      System.arraycopy(buffer, offset + 8, section.bytes, 0, section.bytes.length);

      // Types 1-3, 99-113 and 200 here, and 500-599 in the default branch, are decoded to text.
      // Other types keep only their bytes.
      switch (section.getPriority()) {
         // 文本部分。
         case 1:
         case 2:
         case 3:
         case 99:
         case 100:
         case 101:
         case 102:
         case 103:
         case 104:
         case 105:
         case 106:
         case 107:
         case 108:
         case 109:
         case 110:
         case 111:
         case 112:
         case 113:
         case 200: {
            section.binary = false;
            try {
               section.text = new String(section.bytes,
                       (code == 1252)?
                          "WINDOWS-1252": "UTF-8");
            } catch (UnsupportedEncodingException e) {
               // If the charset is missing, the retry swaps WINDOWS-1252 for ISO-8859-1. For UTF-8
               // it retries the same name, and a second failure is ignored, so text is left unset.
               try {
                  // 尝试使用ISO8859-1
                  section.text = new String(section.bytes,
                                          (code == 1252)?
                                          "ISO-8859-1": "UTF-8");
               } catch (UnsupportedEncodingException ex) {}
            }
            break;
         }
         default: {
            if (section.getPriority() >= 500 && section.getPriority() <= 599) {
               section.binary = false;
               try {
                  section.text = new String(section.bytes,
                                 (code == 1252)?
                                    "WINDOWS-1252": "UTF-8");
               } catch (UnsupportedEncodingException e) {
                  try {
                     // 尝试使用ISO8859-1
                     section.text = new String(section.bytes,(code == 1252)?"ISO-8859-1": "UTF-8");
                  } catch (UnsupportedEncodingException ex) {}
               }
            }
         }
      }
      return section;
   }

   /**检查给定偏移量处的记录是否完整位于数据内。
    *@param buffer 数据
    *@param offset 偏移量
    *@return 记录在范围内时为true
    */
   private static boolean isSectionInBounds(byte[] buffer, int offset) {
      // Eight bytes are needed for the type and length fields.
      if (offset < 0 || offset > buffer.length - 8) {
         return false;
      }
      int length = readInt(buffer, offset + 4);
      // A length below 8 would make readSection allocate a negative array, and one beyond the
      // remaining bytes would overrun the copy.
      return length >= 8 && length <= buffer.length - offset;
   }

   /**读取大端序的32位整数。
    *@param buffer 数据
    *@param offset 偏移量
    *@return 整数值
    */
   private static int readInt(byte[] buffer, int offset) {
      // Reads big-endian bytes. The first byte is not masked, but its sign extension is shifted
      // out of the top, so the result is the four bytes read as a signed int; for example, 00 00
      // 01 02 gives 258.
      return ((((buffer[offset] << 8) + (buffer[offset + 1] & 0xff)) << 8) + (buffer[offset + 2] & 0xff) << 8)
              + (buffer[offset + 3] & 0xff);
   }
}
