/*
 * Persistable screen contract: refresh, report a state and supply its Displayable.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface DisplayScreen extends Persistable {
    void refresh();
    int getState();
    Displayable getDisplay();
}
