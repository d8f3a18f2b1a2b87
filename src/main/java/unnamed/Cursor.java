/*
 * Holds a mutable pair, x from dest and y from origin.
 */
package unnamed;

final class Cursor {
    public int x;
    
    public int y;

    public Cursor(LookupTable news, int dest, int origin) {
        x = dest;
        y = origin;
    }
}
