/*
 * A mutable integer pair whose default and reset value is x = 1, y = 0. copy returns an
 * independent instance, while set and copyFrom overwrite this one in place.
 */
package unnamed;

public final class MutablePoint {
  public int x;
  public int y;


  public MutablePoint() {
    this.x = 1;
    this.y = 0;
  }

  /**
   * The defaults are assigned first and then replaced by the arguments.
   */
  public MutablePoint(int ox, int oy) {
    this.x = 1;
    this.y = 0;
    this.x = ox;
    this.y = oy;
  }

  public final void reset() {
    this.x = 1;
    this.y = 0;
  }

  public final MutablePoint copy() {
	  MutablePoint point;
    (point = new MutablePoint()).x = this.x;
    point.y = this.y;
    return point;
  }

  public final void set(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void copyFrom(MutablePoint other) {
    this.x = other.x;
    this.y = other.y;
  }
}
