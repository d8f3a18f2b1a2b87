package unnamed;

import java.util.Vector;

final class VectorUtil {

    /**
     * Appends every element of src to dst, in order.
     */
    static void addAll(Vector dst, Vector src) {
        for (int i = 0; i < src.size(); i++) {
            dst.addElement(src.elementAt(i));
        }
    }
}
