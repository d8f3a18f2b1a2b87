/*
 * Holds a fixed table of six colour rows with four values each, and lets callers fetch a row by
 * index or find the row that matches four given values.
 */
package unnamed;

public final class ColorPalette
{
    private static int[][] table = new int[][]
    {
        {
            0,
            255,
            16777215,
            16776960
        },
        {
            16777215,
            16776960,
            0,
            255
        },
        {
            16776960,
            16711680,
            0,
            11141120
        },
        {
            255,
            16711680,
            9764863,
            16749716
        },
        {
            16777215,
            16776960,
            5614080,
            32000
        },
        {
            255,
            11141247,
            15859604,
            65535
        }
    };

    /**
     * Returns the table's own row array, so writing into it changes the palette for every later
     * caller. An index outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public static int[] getRow ( final int row )
    {
        return table[row];
    }

    /**
     * All four values must match, position by position. The first matching row wins, and -1 means
     * no row matches.
     */
    public static int findRow ( final int first, final int second, final int third, final int fourth )
    {
        for ( int i = 0; i < table.length; ++i )
        {
            if ( first == table[i][0] && second == table[i][1] && third == table[i][2] && fourth == table[i][3] )
            {
                return i;
            }
        }

        return -1;
    }
}
