package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen with a logo and a progress bar
 */
public final class SplashCanvas extends Canvas {
	private Image logo;
	private int progress;

	public SplashCanvas() {
		logo = LocaleStrings.loadImage("ReaderIconLogo.png");
		progress = 0;
	}

	/** Update the progress bar, in percent */
	public final void setProgress(int percent) {
		progress = percent;
		repaint();
	}

    protected final void paint(final Graphics g) {
		final int w = getWidth(),
				  h = getHeight();

		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, w, h);

		// Anchor 3 is HCENTER | VCENTER, which centers the logo on screen.
		g.drawImage(logo, (w / 2), h / 2, 3);

		// progress bar: track, then filled part
		g.setColor(0x00DFDFFF);
		g.fillRoundRect(10, h-2-10, w-20, 10, 4, 4);
		g.setColor(0x005F5FFF);
		// Expects 0..100; width 240 at 50 fills 110 pixels, and values over 100 overrun the track.
		g.fillRoundRect(10, h-2-10, (w-20)*progress/100, 10, 4, 4);
	}
}
