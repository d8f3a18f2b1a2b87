/*
 * Pairs a layout position with a text buffer. The buffer field is read directly, while the
 * position is reached only through the static getOwner accessor.
 */
package unnamed;

final class ItemHolder
{
    private final LayoutPosition owner;
    final TextBuffer target;

    private ItemHolder(LayoutPosition position, TextBuffer buffer, byte defaultConstructorMarker)
    {
        owner = position;
        target = buffer;
    }

    static LayoutPosition getOwner(ItemHolder holder)
    {
        return holder.owner;
    }

    ItemHolder(LayoutPosition position, TextBuffer buffer)
    {
        this(position, buffer, (byte)0);
    }
}
