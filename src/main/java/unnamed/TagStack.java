/*
 * Keeps a stack of open tags, each a Slot holding a tag id plus either a plain int or attribute
 * text. Lookups scan from the top down, so the most recently pushed slot with a given id wins.
 * Numeric reads go through resolveValue, which reads the text according to the tag id: as a
 * decimal, a palette number, a #rgb or #rrggbb colour, a size with optional sign and unit, an
 * alignment, or a signed relative number. -1 marks text that cannot be read.
 */
package unnamed;

import java.util.Stack;

public final class TagStack extends Stack
{
    /**
     * Sixteen colours, selected by palette numbers 1 to 16 in resolveValue.
     */
    private static final int[] colors = new int[]
    {
        0, 12632256, 8421504, 16777215, 8388608, 16711680, 8388736, 16711935, 32768, 65280, 8421376, 16776960, 128, 255, 32896, 65535
    };

    public final void pushTag ( final short id )
    {
        this.push ( new Slot ( id ) );
    }

    public final void pushTagWithValue ( final short id, final int value )
    {
        this.push ( new Slot ( id, value ) );
    }

    /**
     * position counts from the bottom of the stack, where 0 is the first tag pushed.
     */
    public final short getIdAt ( final int position )
    {
        return ( ( Slot ) this.elementAt ( position ) ).index;
    }

    /**
     * On an empty stack, peek throws EmptyStackException; so do peekText and peekValue.
     */
    public final short peekId()
    {
        return ( ( Slot ) this.peek() ).index;
    }

    public final CharSlice peekText()
    {
        return ( ( Slot ) this.peek() ).buffer;
    }

    public final int peekValue()
    {
        return resolveValue ( ( Slot ) this.peek() );
    }

    /**
     * Scans from the top, so an inner tag overrides an outer one with the same id. Returns -1 when
     * no slot has the id, which is also the result for unreadable text.
     */
    public final int lastValueOf ( final short id )
    {
        for ( int i = this.size() - 1; i >= 0; --i )
        {
            Slot slot;

            if ( ( slot = ( Slot ) this.elementAt ( i ) ).index == id )
            {
                return resolveValue ( slot );
            }
        }

        return -1;
    }

    public final String textOfId ( final short id )
    {
        for ( int i = this.size() - 1; i >= 0; --i )
        {
            Slot slot = ( Slot ) this.elementAt ( i );

            if ( slot.index == id )
            {
                return slot.buffer.toString();
            }
        }

        return null;
    }

    // Turns the slot's attribute text into a number according to the tag id:
    // plain numbers, palette colors, #rgb / #rrggbb colors, sizes with units, alignments
    private static int resolveValue ( final Slot slot )
    {
        // A slot pushed with a number and no text keeps that number in offset, which is returned
        // as it is.
        if ( slot.buffer == null )
        {
            return slot.offset;
        }

        // One-element out array that ArrayParser.parseIndex fills with the parsed index.
        short[] parsed = new short[] {-1};
        slot.buffer.trim ( true, true );
        CharSlice text = new CharSlice ( slot.buffer );

        switch ( slot.index )
        {
            // For these ids the value is a plain decimal parsed from the start of the text.
            case 37:
            case 58:
            case 61:
            case 62:
            case 63:
            case 89:
            case 90:
            case 105:
            case 110:
            case 128:
            case 129:
            case 130:
            case 131:
            case 135:
                return text.parseDecimal ( 0 );

            // Ids 51 and 66 take whatever index ArrayParser.parseIndex produces.
            case 51:
            case 66:
                if ( !ArrayParser.parseIndex ( text, parsed ) )
                {
                    return -1;
                }

                return parsed[0];

            case 52:
            case 53:
            case 136:
            {
                // In hex colours, #rgb doubles each digit (#1a3 gives 0x11aa33) and #rrggbb maps
                // straight across (#12ab34 gives 0x12ab34). Any digit that is not hex gives -1.
                if ( ( text.length == 4 || text.length == 7 ) && text.charAt ( 0 ) == '#' )
                {
                    if ( text.length == 4 )
                    {
                        int red;
                        int green;
                        int blue;

                        if ( ( red = CharCategory.hexDigit ( text.charAt ( 1 ) ) ) != -1 && ( green = CharCategory.hexDigit ( text.charAt ( 2 ) ) ) != -1 && ( blue = CharCategory.hexDigit ( text.charAt ( 3 ) ) ) != -1 )
                        {
                            return red << 20 | red << 16 | green << 12 | green << 8 | blue << 4 | blue;
                        }

                        return -1;
                    }

                    int red1;
                    int red2;
                    int green1;
                    int green2;
                    int blue1;
                    int blue2;

                    if ( ( red1 = CharCategory.hexDigit ( text.charAt ( 1 ) ) ) != -1 && ( red2 = CharCategory.hexDigit ( text.charAt ( 2 ) ) ) != -1 && ( green1 = CharCategory.hexDigit ( text.charAt ( 3 ) ) ) != -1 && ( green2 = CharCategory.hexDigit ( text.charAt ( 4 ) ) ) != -1 && ( blue1 = CharCategory.hexDigit ( text.charAt ( 5 ) ) ) != -1 && ( blue2 = CharCategory.hexDigit ( text.charAt ( 6 ) ) ) != -1 )
                    {
                        return red1 << 20 | red2 << 16 | green1 << 12 | green2 << 8 | blue1 << 4 | blue2;
                    }

                    return -1;
                }

                // Otherwise the text must parse to a palette number from 1 to 16, and number n
                // returns colors[n - 1].
                if ( !ArrayParser.parseIndex ( text, parsed ) )
                {
                    return -1;
                }

                if ( parsed[0] < 1 || parsed[0] > 16 )
                {
                    return -1;
                }

                int colorIndex = parsed[0] - 1;
                return colors[colorIndex];
            }

            case 54:
            case 55:
            case 124:
            case 125:
            case 126:
            case 127:
            {
                // For sizes, a trailing %, pt, px or em is cut off and a leading minus is skipped
                // before parsing. For example, "-12px" has length 5; end becomes 3 after px and 2
                // after the sign, so the digits "12" parse to 12.
                int length = text.length;
                boolean percent = length != 0 && text.charAt ( length - 1 ) == '%';
                boolean pointsOrPixels = length >= 2 && Character.toLowerCase ( text.charAt ( length - 2 ) ) == 'p' && ( Character.toLowerCase ( text.charAt ( length - 1 ) ) == 't' || Character.toLowerCase ( text.charAt ( length - 1 ) ) == 'x' );
                boolean em = length >= 2 && Character.toLowerCase ( text.charAt ( length - 2 ) ) == 'e' && Character.toLowerCase ( text.charAt ( length - 1 ) ) == 'm';
                boolean negative = length > 0 && Character.toLowerCase ( text.charAt ( 0 ) ) == '-';
                int end;

                if ( percent )
                {
                    end = length - 1;
                }
                else if ( !pointsOrPixels && !em )
                {
                    end = length;
                }
                else
                {
                    end = length - 2;
                }

                int start;

                if ( negative )
                {
                    start = 1;
                    --end;
                }
                else
                {
                    start = 0;
                }

                text.offset += start;
                text.length = end;
                text.trim ( false, true );
                int value = text.parseDecimal ( 0 );

                // A negative size is negated and then has its unit and relative bits cleared, so
                // the sign bits do not read as flags.
                if ( negative )
                {
                    value = -value & ~( OpcodeSimulator.unitBits | OpcodeSimulator.relativeBit );
                }

                // % and em set their flag bits. pt and px set no unit bit, so "10px" and "10" give
                // the same value.
                if ( percent )
                {
                    value |= OpcodeSimulator.percentBit;
                }
                else if ( em )
                {
                    value |= OpcodeSimulator.emBit;
                }

                return value;
            }

            case 59:
            {
                // For id 59 only an unsigned number counts; empty text, or text starting with X, +
                // or -, gives -1.
                if ( text.length != 0 && text.charAt ( 0 ) != 'X' )
                {
                    if ( text.charAt ( 0 ) != '+' && text.charAt ( 0 ) != '-' )
                    {
                        return text.parseDecimal ( 0 );
                    }

                    return -1;
                }

                return -1;
            }

            case 91:
            case 123:
            {
                if ( !ArrayParser.parseIndex ( text, parsed ) )
                {
                    return -1;
                }

                int alignment;

                // Indexes 23 to 26 map to alignments 0 to 3. Id 123 accepts only 23 and 25, which
                // give 0 and 2.
                switch ( parsed[0] )
                {
                    case 23:
                        alignment = 0;
                        break;
                    case 24:
                        alignment = 1;

                        if ( slot.index == 123 )
                        {
                            return -1;
                        }

                        break;
                    case 25:
                        alignment = 2;
                        break;
                    case 26:
                        alignment = 3;

                        if ( slot.index == 123 )
                        {
                            return -1;
                        }

                        break;
                    default:
                        return -1;
                }

                return alignment;
            }

            case 109:
            case 113:
            {
                // A leading + or - marks the value as relative. "+3" gives 3 with the relative bit
                // set. "-2" gives -2 with its unit and relative bits cleared and the relative bit
                // then set. Without a sign the plain number is returned.
                int length = text.length;

                if ( length != 0 )
                {
                    boolean signed = false;
                    int start = 0;

                    if ( text.charAt ( 0 ) == '+' || text.charAt ( 0 ) == '-' )
                    {
                        signed = true;
                        ++start;
                    }

                    int value;

                    // parseDecimal returning -1 is treated as a parse failure.
                    if ( ( value = text.parseDecimal ( start ) ) == -1 )
                    {
                        return -1;
                    }

                    if ( signed )
                    {
                        if ( text.charAt ( 0 ) == '-' )
                        {
                            value = -value;
                        }

                        value = ( value & ~( OpcodeSimulator.unitBits | OpcodeSimulator.relativeBit ) ) | OpcodeSimulator.relativeBit;
                    }

                    return value;
                }

                // Empty text falls through to the final -1.
                break;
            }

            default:
                break;
        }

        return -1;
    }
}
