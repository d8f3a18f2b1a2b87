/*
 * Plain holder for two public size fields, sizeA and sizeB.
 */
package unnamed;

final class SectionHeader {
    public int sizeA;
    public int sizeB;
    private SectionHeader(byte ignored) {}

    SectionHeader() {
        this((byte) 0);
    }
}
