package unnamed;

import javax.microedition.lcdui.Displayable;

public interface DisplayScreen extends Listener {
    void refresh();
    int getState();
    Displayable getDisplay();
}
