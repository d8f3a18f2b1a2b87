/*
 * Holds a text and a sorted set of positions inside it. addPosition inserts each new value by a
 * linear scan in ascending order and ignores duplicates, getPositions copies them into an array,
 * and toString returns the text. Null text is stored as empty, so no position is accepted for it.
 */
package unnamed;

import java.util.Vector;

public final class PositionList {
    private final String text;
    private Vector positions = new Vector();

    public PositionList(String text) {
        if (text != null) {
            this.text = text;
        } else {
            this.text = "";
        }
    }

    public final void addPosition(int p) {
        int pos;
        // Only positions 1 to length-1 are kept, so a 10-character text accepts 1 to 9; other
        // values are ignored silently.
        if (p > 0 && p < this.text.length()) {
            int i = 0;
            while (true) {
                if (i >= this.positions.size()) {
                    break;
                } else if (((Integer) this.positions.elementAt(i)).intValue() == p) {
                    return;
                } else {
                    if (((Integer) this.positions.elementAt(i)).intValue() > p) {
                        break;
                    }
                    i++;
                }
            }
            pos = i;
            this.positions.insertElementAt(new Integer(p), pos);
        }
    }

    public final int[] getPositions() {
        int[] array = new int[this.positions.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = ((Integer) this.positions.elementAt(i)).intValue();
        }
        return array;
    }

    public final String toString() {
        return this.text;
    }
}
