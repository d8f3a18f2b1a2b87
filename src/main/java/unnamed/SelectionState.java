/*
 * A TokenResult with a selected index that starts at -1, meaning none.
 */
package unnamed;

public final class SelectionState extends TokenResult
{
    public int selectedIndex = -1;
}
