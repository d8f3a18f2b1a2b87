/*
 * Declares what a concrete parser must provide: reading at a position, rendering a character range
 * with style, stack and history helpers, stepping through events, scanning tokens, and saving or
 * restoring its state as bytes. Subclasses share the protected tokenizer source and the static
 * maskSeed field.
 */
package unnamed;

import java.io.IOException;

public abstract class AbstractParser
{
    protected Tokenizer source;
    static int maskSeed = 0;

    public abstract boolean readAt ( int position, boolean flag, OpcodeSimulator style );

    public abstract void render ( int from, int to, OpcodeSimulator style, LocalStack shortStack, HistoryStack history );

    public abstract int getLength();

    public abstract TagStack getStack();

    public abstract int nextEvent();

    public abstract int lastEvent();

    public abstract char[] getChars();

    public abstract short nextToken ( boolean[] isClose, boolean[] isSelfClosed );

    public abstract OpcodeSimulator getStyle();

    public abstract byte[] readBytes() throws IOException;

    public abstract void writeBytes ( byte[] data ) throws IOException;
}
