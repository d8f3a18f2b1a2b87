package unnamed;

public final class CharFlags {


    private static int[][] bitSets2 = new int[][] {};
    private static int[] bitSets = new int[] {};
    private static short[] charFlags = new short[] {};    
    

    public static boolean isPunctuation(short chr) {
        if ((charFlags[chr] & 0x20) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public static boolean isBreakable(short chr) {
        if ((charFlags[chr] & 0x80) != 0) {
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * Returns whether the specified character is flagged as a word part
     * character.
     *
     * @param chr the character to check
     * @return <code>true</code> if <code>chr</code> is a word part character,
     *         otherwise <code>false</code>
     */
    public static boolean isWordPart(short chr) {
        if ((charFlags[chr] & 0x40) != 0) {
            return true;
        } else {
            return false;
        }
    }

    
    /**
     * Determines if the specified character is in one of the four classes 4 to 7.
     *
     * @param chr the character to test
     * @returns True if the character's class is one of these classes.
     */
    public static boolean isInClass(short chr) {
        if (((1 << getCharClass(chr)) & 0xF0) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determines if the specified character class is in a fixed set of classes.
     *
     * @param charClass the character class to check
     * @returns True if the specified class is in the set.
     */
    public static boolean isInMask(byte charClass) {
        if (((1 << charClass) & 0x452) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static byte getCharClass(short chr) {
        return (byte) (charFlags[chr] & 0x1F);
    }
    
    public static boolean isSpecial(short chr) {
        if ((charFlags[chr] & 0x100) != 0) {
            return true;
        } else {
            return false;
        }        
    }
    
    
    public static boolean hasBit(byte index, byte bit) {
        if ((bitSets[index] & ((long)1 << bit)) != 0) {
            return true;
        } else {
            return false;
        }
    }

    
    public static boolean hasBitInTable(boolean firstTable, byte index, byte bit) {
        if (firstTable == false) {
            if ((bitSets2[index][0]  & ((long)1 << bit)) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if ((bitSets2[index][1] & ((long)1 << bit)) != 0) {
                return true;
            } else {
                return false;
            }        
        }
        
    }
    
}
