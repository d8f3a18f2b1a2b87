/*
 * Wraps a MIDP Font and answers the measuring and style queries of the text layout code. derive
 * and withSize build new wrappers through Font.getFont, keeping the face and changing only style
 * or size.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextFont {

	Font font;
	
	public TextFont( Font f )
	{
		this.font = f;
	}
	
	
	public final int spaceWidth() {
		return font.charWidth(' ');
	}
	
	
	
	// always measures from the first character of s, start is not used
	public final int textWidth(char[] s, int start, int length) {
		return font.charsWidth(s, 0, length);
	}
	
	
	
	public final int lineHeight() {
		return font.getHeight();
	}

	
	
	public final int fontSize() {
		return font.getSize();
	}
	
	
	
	public final int baseline() {
		return font.getBaselinePosition();
	}
	
	
	
	/**
	 * Pixels below the baseline, so a font 16 high with its baseline at 13 gives 3.
	 */
	public final int descent() {
		return font.getHeight() - font.getBaselinePosition();
	}
	
	
	
	public final String familyName() {
		// Maps the MIDP face constant to the matching FontFactory name, and any other face gives
		// null.
		if (font.getFace() == Font.FACE_MONOSPACE)
			return FontFactory.monospaceFace;
		else if (font.getFace() == Font.FACE_PROPORTIONAL)
			return FontFactory.proportionalFace;
		else if (font.getFace() == Font.FACE_SYSTEM)
			return FontFactory.systemFace;
		
		return null;
	}
	
	
	
	public final boolean isBold() {
		return font.isBold();
	}
	
	
	
	public final boolean isItalic() {
		return font.isItalic();
	}
	
	
	
	public final boolean isUnderlined() {
		return font.isUnderlined();
	}

	
	
	public final int[] tabStops() {
		return new int[] { 8, 0, 16 };
	}
	

	
	
	public final TextFont derive(boolean bold, boolean italic, boolean underline) {
		int style;
		// The style bits are ORed together, so bold and underline without italic give STYLE_BOLD |
		// STYLE_UNDERLINED.
		int i = bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
		style = italic ? Font.STYLE_ITALIC | i : i;
		style = underline ? Font.STYLE_UNDERLINED | style : style;
		Font f = Font.getFont(font.getFace(), style, font.getSize());
		return new TextFont(f);
	}
	
	
	
	public final TextFont withSize(int newsize) {
		// Face and style are kept, and newsize goes to getFont, which takes one of Font's SIZE
		// constants.
		Font f = Font.getFont(font.getFace(), font.getStyle(), newsize);
		return new TextFont(f);
	}
}
