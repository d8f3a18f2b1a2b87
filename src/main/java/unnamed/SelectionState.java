package unnamed;

public final class SelectionState extends IndexInfo
{
    public int selectedIndex = -1;
}
