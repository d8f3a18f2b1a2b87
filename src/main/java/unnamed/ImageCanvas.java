/*
 * Shows one image from a BitmapHolder centred on a black screen, or a message on white when there
 * is no image. A key press, a leftward drag of more than ten pixels, or the next-page command
 * returns to the home screen; the info command shows an alert.
 */
package unnamed;

import com.ralvavex.j2me.library.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCanvas extends Canvas implements CommandListener {

    private BitmapHolder imageSource;
    private MainMidlet midlet;
    private Command nextPageCommand;
    private Command infoCommand;
    // Never created, so its branch in commandAction does not run.
    private Command openCommand;
    private byte[] imageData;
    /**
     * The x coordinate of the last press, compared on release to detect a leftward swipe.
     */
    private int pressX;

    public ImageCanvas(BitmapHolder imageSource, byte[] imageData, MainMidlet midlet) {
        this.imageSource = imageSource;
        this.midlet = midlet;
        nextPageCommand = new Command("next page", Command.ITEM, 1);
        this.infoCommand = new Command(LocaleStrings.getString(44), Command.ITEM, 3);
        setCommandListener(this);
        addCommand(this.nextPageCommand);
        addCommand(this.infoCommand);
    }

    public final void pointerPressed(int x, int y) {
        this.pressX = x;
    }

    public final void pointerReleased(int x, int y) {
        // E.g. a press at 100 and a release at 85 go home, while a release at 95 does not.
        if (x < this.pressX - 10) {
            this.midlet.getController().showHome();
        }
    }

    protected final void paint(Graphics g) {
        // The caller's colour is saved here and restored after drawing.
        int currentColor = g.getColor();
        Image image = this.imageSource.getImage();
        String text;
        if (image != null) {
            g.setColor(0x000000);
            g.fillRect(0, 0, getWidth(), getHeight());
            // Anchor 3 is HCENTER | VCENTER, so the image's centre lands on the screen's centre.
            g.drawImage(image, getWidth() / 2, getHeight() / 2, 3);
        } else {
            text = "No image to display...";
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x000000);
            // The message's top edge sits at two thirds of the height, centred horizontally.
            g.drawString(text, getWidth() / 2, (getHeight() << 1) / 3, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(currentColor);
    }

    public final void keyPressed(int keyCode) {
        this.midlet.getController().showHome();
    }

    public final void commandAction(Command command, Displayable displayable) {
        Navigator navigator;
        if (command == this.openCommand) {
            navigator = this.midlet.getController();
            MapCanvas mapCanvas = new MapCanvas(this.midlet, this.imageData, this);
            navigator.showScreen(mapCanvas, null);
        }
        if (command == this.nextPageCommand) {
            this.midlet.getController().showHome();
        }
        if (command == this.infoCommand) {
            this.midlet.getController().showAlert(null);
        }
    }
}
