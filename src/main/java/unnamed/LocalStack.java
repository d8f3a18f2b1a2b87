/*
 * A Stack of boxed shorts that are read back by position without popping.
 */
package unnamed;

import java.util.Stack;

public final class LocalStack extends Stack {

    public final void pushShort(short s) {
        super.push(new Short(s));
    }

    public final short getShort(int p) {
        Short obj = (Short)elementAt(p);
        return obj.shortValue();
    }
}
