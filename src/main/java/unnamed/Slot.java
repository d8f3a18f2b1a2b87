/*
 * A holder pairing a short index with an offset and a CharSlice buffer. An offset of -1, which the
 * one-argument constructor uses, gets a new CharSlice; any other offset leaves the buffer null.
 */
package unnamed;

final class Slot {
  short index;
  int offset;
  CharSlice buffer;

  private Slot(short v, byte z) {
    this(v, -1, (byte) 0);
  }

  private Slot(short v, int w, byte z) {
    this.offset = -1;
    this.index = v;
    this.offset = w;

    if(w == -1) {
        this.buffer = new CharSlice();
        return;
    }
    this.buffer = null;
  }

  Slot(short v) {
    this(v, (byte) 0);
  }

  Slot(short v, int w) {
    this(v, w, (byte) 0);
  }
}
