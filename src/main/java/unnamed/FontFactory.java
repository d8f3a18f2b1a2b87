package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The Font Factory builds various TextFont. These fonts have different font face families.
 */
public final class FontFactory {
	/**
	 * These are mutable public names. getFaceConstant compares against their current values with
	 * equals().
	 */
	public static String
		monospaceFace = "FACE_MONOSPACE",
		proportionalFace = "FACE_PROPORTIONAL",
		systemFace = "FACE_SYSTEM";

	/**
	 * Returns all available font face names which can be used for {@link TextFont}
	 * @return all available font face names which can be used for {@link TextFont}
	 */
	public final String[] getFaceNames() {
		// A new array is built on every call, so a caller can change its copy without affecting
		// the factory.
		String[] fnames = new String[3];
		fnames[0] = FontFactory.monospaceFace;
		fnames[1] = FontFactory.proportionalFace;
		fnames[2] = FontFactory.systemFace;
		return fnames;
	}

	/**
	 * Returns the set of style flags for specified font attribute values.
	 * @param bold attribute of font
	 * @param italic attribute of font
	 * @param underline attribute of font
	 * @return the set of style flags for specified font attribute values
	 */
	private static int getStyle(boolean bold, boolean italic, boolean underline) {
		// The flags are ORed together; for example, bold plus underline gives STYLE_BOLD |
		// STYLE_UNDERLINED.
		if (bold || italic || underline) {
			int s = (bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
			s |= (italic ? Font.STYLE_ITALIC : 0);
			s |= (underline ? Font.STYLE_UNDERLINED : 0);
			return s;
		} else {
			return Font.STYLE_PLAIN;
		}
	}

        /**
         * Returns the Canvas font constant that corresponds to the specified face 
         * name.
         * @param faceName
         * @return the Canvas font constant that corresponds to the specified face 
         * name
         */
        public static int getFaceConstant(String faceName) {
                // An unknown name falls back to proportional. A null name throws
                // NullPointerException.
                if (faceName.equals(monospaceFace))
                        return Font.FACE_MONOSPACE;

                else if (faceName.equals(proportionalFace))
                        return Font.FACE_PROPORTIONAL;

                else if (faceName.equals(systemFace))
                        return Font.FACE_SYSTEM;
                else
                        return Font.FACE_PROPORTIONAL;
        }

	/**
	 * Builds a font with the specified attributes
	 * @param faceName the font face name
	 * @param size the font size
	 * @param bold whether bold
	 * @param italic wheter italic
	 * @param underline whether underline
	 * @return a font with the specified attributes
	 */
	public final TextFont createFont(String faceName, int size, 
			boolean bold, boolean italic, boolean underline) {
        	int style = getStyle(bold, italic, underline);
		int faceConstant = getFaceConstant(faceName);
        	// size must be a Font.SIZE_* constant; otherwise Font.getFont throws
        	// IllegalArgumentException.
        	Font f = Font.getFont(faceConstant, style, size);
		return new TextFont(f);
	}

	/**
	 * Returns monospace no matter which face fonts were created with.
	 */
	public final String getCurrentFace() {
        	return monospaceFace;
	}
	
	public final String getDefaultFace() {
		return monospaceFace;
	}
}
