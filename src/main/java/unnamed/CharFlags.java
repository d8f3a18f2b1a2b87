package unnamed;

/**
 * Flags of the tag and attribute ids of EntityTable. Bits 0-4 of flags are the element class,
 * 0x20 marks an element name, 0x40 an element that closes an open one of its kind, 0x80 an empty
 * element and 0x100 an attribute kept as text. contentSets holds, per class of the open element, the
 * classes that may open inside it; column 1 of closeSets holds, per class of a closing element, the
 * classes of open elements that are closed along with it (column 0 serves the other opens, whose
 * search result is never used, so it stays 0).
 * Classes: 1 h1-h6, 2 empty, 3 body, 4 td th, 5 tr, 6 li dt dd, 7 table, 8 html, 9 head,
 * 10 thead tbody tfoot, 11 title guide, 12 p, 13 div and other blocks, 14 lists, 15 caption,
 * 16 inline, 17 script.
 */
public final class CharFlags {


    private static int[][] closeSets = new int[][] {
        {0, 0}, {0, 0x33000}, {0, 0}, {0, 0x3FEFF}, {0, 0x3F857}, {0, 0x3F877},
        {0, 0x33847}, {0, 0x3FCF7}, {0, 0x3FFFF}, {0, 0x30804}, {0, 0x3FC77}, {0, 0x30000},
        {0, 0x30002}, {0, 0x37847}, {0, 0x37847}, {0, 0x3FC77}, {0, 0x37847}, {0, 0x30000}
    };
    // 0x378C6 (flow content) = classes 1, 2, 6, 7, 11, 12, 13, 14, 16 and 17
    private static int[] contentSets = new int[] {
        0, 0x378C6, 0, 0x378C6, 0x378C6, 0x10, 0x378C6, 0x8430, 0x20A0C, 0x2080C,
        0x30, 0x30004, 0x378C6, 0x378C6, 0x378C6, 0x378C6, 0x378C6, 0
    };
    private static short[] flags = new short[] {
        0x000, 0x028, 0x023, 0x02D, 0x02D, 0x02B, 0x061, 0x061, 0x061, 0x061,       // 0-9
        0x061, 0x061, 0x030, 0x030, 0x030, 0x030, 0x030, 0x030, 0x030, 0x030,       // 10-19
        0x030, 0x030, 0x030, 0x030, 0x030, 0x030, 0x02D, 0x02D, 0x02E, 0x02E,       // 20-29
        0x02E, 0x06C, 0x0A2, 0x0A2, 0x0A2, 0x066, 0x066, 0x030, 0x030, 0x02D,       // 30-39
        0x066, 0x02F, 0x06A, 0x06A, 0x027, 0x065, 0x064, 0x064, 0x030, 0x031,       // 40-49
        0x0A2, 0, 0, 0, 0, 0, 0, 0, 0, 0,                                           // 50-59
        0, 0, 0, 0, 0x0A2, 0x029, 0, 0x02B, 0x06A, 0,                               // 60-69
        0, 0, 0, 0, 0, 0x030, 0x030, 0x030, 0x030, 0,                               // 70-79
        0, 0, 0x030, 0x030, 0, 0, 0x02D, 0, 0x02E, 0,                               // 80-89
        0, 0, 0x100, 0x02E, 0x02D, 0x02D, 0, 0x100, 0, 0,                           // 90-99
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,                                               // 100-109
        0, 0, 0, 0, 0, 0, 0, 0x100, 0, 0,                                           // 110-119
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,                                               // 120-129
        0, 0, 0, 0, 0, 0, 0                                                         // 130-136
    };
    

    public static boolean isElementName(short id) {
        if ((flags[id] & 0x20) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean isEmptyElement(short id) {
        if ((flags[id] & 0x80) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Returns whether the specified element closes an open element of its kind.
     *
     * @param id the tag id to check
     * @return <code>true</code> if <code>id</code> closes an open one of its kind,
     *         otherwise <code>false</code>
     */
    public static boolean closesSameKind(short id) {
        if ((flags[id] & 0x40) != 0) {
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Determines if the specified element is in one of the four classes 4 to 7.
     *
     * @param id the tag id to test
     * @returns True if the element's class is one of these classes.
     */
    public static boolean isTableOrItemClass(short id) {
        if (((1 << getElementClass(id)) & 0xF0) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if an element of the specified class closes an open element of the same class
     * rather than only one of the same id (classes 1, 4, 6 and 10).
     *
     * @param elementClass the element class to check
     * @returns True if the specified class is in the set.
     */
    public static boolean matchesByClass(byte elementClass) {
        if (((1 << elementClass) & 0x452) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static byte getElementClass(short id) {
        return (byte) (flags[id] & 0x1F);
    }
    
    public static boolean isTextAttribute(short id) {
        if ((flags[id] & 0x100) != 0) {
            return true;
        } else {
            return false;
        }        
    }
    
    
    public static boolean mayContain(byte openClass, byte innerClass) {
        if ((contentSets[openClass] & ((long)1 << innerClass)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    
    public static boolean closesAlong(boolean closing, byte closingClass, byte openClass) {
        if (closing == false) {
            if ((closeSets[closingClass][0]  & ((long)1 << openClass)) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((closeSets[closingClass][1] & ((long)1 << openClass)) != 0) {
                return true;
            } else {
                return false;
            }        
        }
        
    }
    
}
