/*
 * Mutable pair of start and end ints with no checks between them.
 */
package unnamed;

public class Span {
   public int start;
   public int end;
}
