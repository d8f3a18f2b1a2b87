/*
 * Mutable holder for two ints, with no behavior of its own.
 */
package unnamed;

final class IntPair {
    public int first;
    public int second;

    IntPair() {}
}
