/*
 * Holds display settings (font, indent, margin, image scale, colors, justification, link
 * underlining) and stores them as a length-prefixed binary record. save writes each field in a
 * fixed order and load reads them back in that order after checking the record size. A new field
 * needs changes in both methods and in the fixed byte count. defaultSpacing is not part of the
 * record.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Settings {
   private String fontFace = null;
   private int fontSize;
   private boolean bold;
   private int indent;
   private int margin;
   private int imageScale;
   private int textColor;
   private int linkColor;
   private int backgroundColor;
   private boolean justify;
   private boolean underlineLinks;
   private int highlightColor;
   private int defaultSpacing;

   public Settings() {
      // The display form maps -1 to its first size choice, so OK pressed unchanged there stores 8.
      this.fontSize = -1;
      // In the format form, indent 8 shows as indent choice 2 (8 >> 2) and scale 1 as image scale
      // choice 1.
      this.indent = 8;
      this.margin = 4;
      this.imageScale = 1;
      this.textColor = 0;
      this.linkColor = 255;
      this.backgroundColor = 16777215;
      this.justify = true;
      this.underlineLinks = true;
      this.bold = false;
      this.defaultSpacing = 4;
      this.highlightColor = 16776960;
   }

   public final String getFontFace() {
      return this.fontFace;
   }

   public final void setFontFace(String fontFace) {
      this.fontFace = fontFace;
   }

   public final int getFontSize() {
      return this.fontSize;
   }

   public final void setFontSize(int size) {
      this.fontSize = size;
   }

   public final boolean isBold() {
      return this.bold;
   }

   public final void setBold(boolean bold) {
      this.bold = bold;
   }

   public final int getIndent() {
      return this.indent;
   }

   public final void setIndent(int indent) {
      this.indent = indent;
   }

   public final int getMargin() {
      return this.margin;
   }

   public final void setMargin(int margin) {
      this.margin = margin;
   }

   public final int getImageScale() {
      return this.imageScale;
   }

   public final void setImageScale(int imageScale) {
      this.imageScale = imageScale;
   }

   public final int getTextColor() {
      return this.textColor;
   }

   public final void setTextColor(int textColor) {
      this.textColor = textColor;
   }

   public final int getLinkColor() {
      return this.linkColor;
   }

   public final void setLinkColor(int linkColor) {
      this.linkColor = linkColor;
   }

   public final int getBackgroundColor() {
      return this.backgroundColor;
   }

   public final void setBackgroundColor(int backgroundColor) {
      this.backgroundColor = backgroundColor;
   }

   public final boolean isJustify() {
      return this.justify;
   }

   public final void setJustify(boolean justify) {
      this.justify = justify;
   }

   public final boolean isUnderlineLinks() {
      return this.underlineLinks;
   }

   public final void setUnderlineLinks(boolean underlineLinks) {
      this.underlineLinks = underlineLinks;
   }

   public final int getHighlightColor() {
      return this.highlightColor;
   }

   public final void setHighlightColor(int highlightColor) {
      this.highlightColor = highlightColor;
   }

   public final void load(DataInputStream in) throws IOException {
      // The whole record is read before parsing, so the stream moves past it even when the size
      // check fails.
      int recordSize = in.readInt();
      byte[] record = new byte[recordSize];
      in.readFully(record);
      ByteReader reader = new ByteReader(record, true);
      int fontFaceLen = reader.readInt();
      // 39 bytes of fixed fields plus the UTF-16 font face name
      if (recordSize != 39 + (fontFaceLen << 1)) {
         throw new IOException("Wrong settings format");
      } else {
         // No field is assigned before the size check passes, so a rejected record leaves all
         // values as they were.
         this.fontFace = reader.readEncodedString(fontFaceLen << 1);
         this.fontSize = reader.readInt();
         this.indent = reader.readInt();
         this.margin = reader.readInt();
         this.imageScale = reader.readInt();
         this.textColor = reader.readInt();
         this.linkColor = reader.readInt();
         this.backgroundColor = reader.readInt();
         this.justify = reader.readBoolean();
         this.underlineLinks = reader.readBoolean();
         this.bold = reader.readBoolean();
         this.highlightColor = reader.readInt();
      }
   }

   public final void save(DataOutputStream out) throws IOException {
      if (this.fontFace != null) {
         // The size excludes its own 4 bytes. It counts 4 for the name length, 28 for seven ints,
         // 3 booleans and 4 for the highlight color (39), plus 2 bytes per name char, so a 5-char
         // name gives 49.
         out.writeInt(39 + (this.fontFace.length() << 1));
         out.writeInt(this.fontFace.length());
         // writeChars writes each char as two big-endian bytes, matching the doubled length above.
         out.writeChars(this.fontFace);
      } else {
         out.writeInt(39);
         out.writeInt(0);
      }

      out.writeInt(this.fontSize);
      out.writeInt(this.indent);
      out.writeInt(this.margin);
      out.writeInt(this.imageScale);
      out.writeInt(this.textColor);
      out.writeInt(this.linkColor);
      out.writeInt(this.backgroundColor);
      out.writeBoolean(this.justify);
      out.writeBoolean(this.underlineLinks);
      out.writeBoolean(this.bold);
      out.writeInt(this.highlightColor);
   }

   /**
    * Set only by the constructor; load and save leave it alone.
    */
   final int getDefaultSpacing() {
      return this.defaultSpacing;
   }
}
