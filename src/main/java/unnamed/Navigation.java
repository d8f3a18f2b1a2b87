package unnamed;

public final class Navigation {
    private Navigation() {
    }

    /**
     * Steps from the stop equal to current. The stops are the Font size constants ranked small,
     * medium, large ({8, 0, 16}), so from medium (0) going up gives large and going down gives
     * small. Results are clamped to the first and last stop.
     */
    public static int nextStop(TextFont font, int current, boolean up) {
        int[] allTabStops = font.tabStops();

        // If there are no tab stops configured, fall back to the current font size.
        if (allTabStops.length == 0) {
            return font.fontSize();
        }

        // Find the index of the tab stop equal to current
        int index = indexOfStop(allTabStops, current);

        // If up is true, move to the next stop; if false, move to the previous stop.
        int next = up ? (index + 1) : (index - 1);

        // Clamp the next index to valid range
        if (next < 0) {
            next = 0;
        }
        if (next >= allTabStops.length) {
            next = allTabStops.length - 1;
        }

        return allTabStops[next];
    }

    public static TextFont stopAt(int direction, TextFont font, int current) {
        int[] allTabStops = font.tabStops();

        // If there are no tab stops configured, return the original font
        if (allTabStops.length == 0) {
            return font;
        }

        // Find the index of the tab stop equal to current
        int index = indexOfStop(allTabStops, current);

        // Move forward or backward depending on direction
        int targetIndex = index + (direction - 3);

        // Clamp to valid range
        if (targetIndex < 0) {
            targetIndex = 0;
        }
        if (targetIndex >= allTabStops.length) {
            targetIndex = allTabStops.length - 1;
        }

        // Return the font variant with the adjusted size
        return font.withSize(allTabStops[targetIndex]);
    }

    // Finds the index of the element equal to value, or array.length if none. The array is ranked,
    // not sorted by value (MEDIUM is 0), so a numeric comparison would find the wrong slot.
    private static int indexOfStop(int[] array, int value) {
        int i = 0;
        while (i < array.length && array[i] != value) {
            i++;
        }
        return i;
    }

    /**
     * Returns the face after the current one, wrapping to the first. An unknown face also yields
     * the first. Names are compared with surrounding whitespace trimmed.
     */
    public static String nextValue(TextFont font, FontFactory oFontFactory) {
        String[] strlist = oFontFactory.getFaceNames();
        String currentFace = font.familyName();

        if (strlist.length == 0) {
            return currentFace;
        }

        int i = 0;
        while (i < strlist.length) {
            if (strlist[i].trim().equals(currentFace.trim())) {
                break;
            }
            i++;
        }

        i++;
        if (i >= strlist.length) {
            i = 0;
        }

        return strlist[i];
    }

}
