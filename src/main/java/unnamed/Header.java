/*
 * Mutable holder for a kind, a weight and a level value.
 */
package unnamed;

public final class Header {

    byte kind;
    short weight;
    byte level;

    public Header(byte kind, short weight, byte level) {
        this.kind = kind;
        this.weight = weight;
        this.level = level;
    }
}
