/*
 * Holds one numbered entry: six integers copied from a RecordHeader when it is built, plus a file
 * name and an optional title that can be changed later. getColor derives a packed colour from the
 * type and flags. getDisplayName prefers the title over the file name.
 */
package unnamed;

public final class FontInfo {
  private final int index;
  private final int width;
  private final int height;
  private final int offset;
  private final int size;
  private final int depth;
  private final int flags;
  private String fileName;
  private String title;

  /**
   * width and height come from the header's start and end positions, size from its revision and
   * depth from its type.
   */
  FontInfo(int number, RecordHeader header, String fontData, String rec, byte[] data) {
    this.index = number;
    this.width = header.getStartPos();
    this.height = header.getEndPos();
    this.offset = header.getOffset();
    this.size = header.getRevision();
    this.depth = header.getType();
    this.flags = header.getFlags();
    this.fileName = fontData;
    this.title = rec;
  }


  final int getIndex() {
    return this.index;
  }

  public final int getWidth() {
    return this.width;
  }

  public final int getHeight() {
    return this.height;
  }

  public final int getOffset() {
    return this.offset;
  }

  public final int getSize() {
    return this.size;
  }

  public final int getDepth() {
    return this.depth;
  }

  final int getFlags() {
    return this.flags;
  }

  /**
   * Returns 0xFFFFFF unless depth is 4 and the low four flag bits are all set. Example: flags
   * 0xAABBCC0F give 0xAA + 0xBB00 + 0xCC0000 = 0xCCBBAA.
   */
  final int getColor() {
    if(this.depth != 4) {
      return 16777215;
    } else if((this.flags & 15) != 15) {
      return 16777215;
    } else {
      // the upper three bytes of the flags hold the colour in reversed byte order
      int rgb = (this.flags & ~0xffffff) >>> 24 | (this.flags & 0xff0000) >>> 8 | (this.flags & 0xff00) << 8;
      return rgb;
    }
  }

  final String getTitle() {
    return this.title;
  }

  public final String getDisplayName() {
    return this.title != null?this.title:this.fileName;
  }

  /**
   * Replaces whichever name getDisplayName currently returns, so this method never creates a title
   * when there is none.
   */
  final void setTitle(String value) {
    if(this.title != null) {
      this.title = value;
    } else {
      this.fileName = value;
    }

  }
}
