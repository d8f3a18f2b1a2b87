/*
 * Draws a record as two overlapping flags for its input and output language, with its title beside
 * them and its book title at the bottom right, cut short with an ellipsis when too wide. The flag
 * images are cached on the owning form, along with the language and country they were loaded for.
 * Images reload only when a painted record's pair differs from the last one painted.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class FlagItem extends CustomItem {

	private final ItemRecord info;

	private final EntryListForm style;

	/**
	 * Makes the form's open command the default, so selecting the item reports that command to the
	 * form, which is the item's command listener.
	 */
	private FlagItem(EntryListForm style, ItemRecord item, byte unused) {
		super("");
		this.style = style;
		info = item;

		addCommand(EntryListForm.getOpenCommand(style));
		setDefaultCommand(EntryListForm.getOpenCommand(style));
		setItemCommandListener(style);
	}

	protected int getMinContentWidth() {
		return style.getWidth();
	}

	protected int getMinContentHeight() {
		// At least two lines of the bold font, or the form's item height if that is taller.
		return Math.max(EntryListForm.getBoldFont().getHeight() << 1, EntryListForm.getItemHeight(style));
	}

	protected int getPrefContentWidth(int height) {
		return style.getWidth();
	}

	protected int getPrefContentHeight(int width) {
		return getMinContentHeight();
	}

	/**
	 * Returns null for any language code not listed, and paint replaces null with the unknown
	 * flag; for code 9, country 1 picks the US image and any other country the plain one.
	 */
	private static Image getFlagImage(byte lang, byte country) {
		Image result = null;
		switch (lang) {
		case 7:
			result = LocaleStrings.loadImage("flag_de.gif");
			break;
		case 12:
			result = LocaleStrings.loadImage("flag_fr.gif");
			break;
		case 9:
			switch (country) {
			case 1:
				result = LocaleStrings.loadImage("flag_en_us.gif");
				break;
			case 2:
				result = LocaleStrings.loadImage("flag_en.gif");
				break;
			default:
				result = LocaleStrings.loadImage("flag_en.gif");
			}
			break;
		case 10:
			result = LocaleStrings.loadImage("flag_es.gif");
			break;
		case 16:
			result = LocaleStrings.loadImage("flag_it.gif");
			break;
		case 19:
			result = LocaleStrings.loadImage("flag_nl.gif");
			break;
		}

		return result;
	}

	protected void paint(Graphics g, int w, int h) {
		int col = g.getColor();
		g.setColor(com.ralvavex.j2me.library.AppState.backgroundColor);
		g.fillRect(0, 0, w, h);
		if ((style.inputLanguage != info.getInputLanguage())
				|| (style.inputCountry != info.getInputCountry())) {
			style.inputLanguage = info.getInputLanguage();
			style.inputCountry = info.getInputCountry();
			style.inputFlag = getFlagImage(style.inputLanguage, style.inputCountry);
			if (style.inputFlag == null) {
				style.inputFlag = LocaleStrings.loadImage("flag_unknow.gif");
			}
		}
		if ((style.outputLanguage != info.getOutputLanguage())
				|| (style.outputCountry != info.getOutputCountry())) {
			style.outputLanguage = info.getOutputLanguage();
			style.outputCountry = info.getOutputCountry();
			style.outputFlag = getFlagImage(style.outputLanguage, style.outputCountry);
			if (style.outputFlag == null) {
				style.outputFlag = LocaleStrings.loadImage("flag_unknow.gif");
			}
		}
		int x = 0;
		int y = 0;
		int w1 = style.inputFlag.getWidth();
		int h1 = style.inputFlag.getHeight();

		// The second flag starts this many pixels before the first one ends: with two 20-pixel
		// flags, the second is drawn at x 13 and the text at x 34.
		int overlap = 7;

		g.drawImage(style.inputFlag, x, y, Graphics.TOP
				| Graphics.LEFT);
		x += w1 - overlap;

		int w2 = style.outputFlag.getWidth();
		int h2 = style.outputFlag.getHeight();

		// The output flag's bottom sits on the form's item height line, while the input flag hangs
		// from the top.
		g.drawImage(style.outputFlag, x, y
				+ EntryListForm.getItemHeight(style) - h2, Graphics.TOP
				| Graphics.LEFT);

		x += w2 + 1;

		String code = info.getBookTitle();

		g.setFont(EntryListForm.getBoldFont());
		g.setColor(com.ralvavex.j2me.library.AppState.foregroundColor);
		g.drawString(info.getTitle(), x, y, Graphics.TOP
				| Graphics.LEFT);

		if (EntryListForm.getBoldFont().stringWidth(code) > w) {
			int partWidth = w
					- EntryListForm.getBoldFont().stringWidth("...");

			// Drops characters from the end until the rest plus the ellipsis fits the content
			// width.
			int i = code.length() - 1;
			for (; EntryListForm.getBoldFont().substringWidth(code, 0, i) > partWidth; i--) {
			}
			code = new StringBuffer().append(code.substring(0, i)).append(
					"...").toString();
		}
		g.setFont(EntryListForm.getPlainFont());
		g.drawString(code, w, h, Graphics.BOTTOM
				| Graphics.RIGHT);

		// Restores the colour found on entry.
		g.setColor(col);
	}

	FlagItem(EntryListForm style, ItemRecord item) {
		this(style, item, (byte) 0);
	}

	static ItemRecord getInfo(FlagItem item) {
		return item.info;
	}

}
