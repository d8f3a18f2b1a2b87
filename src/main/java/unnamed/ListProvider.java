package unnamed;

/**
 * Abstract base class for list data providers that handle item filtering and querying.
 * Subclasses must implement methods to provide items, match them against queries,
 * and filter items based on acceptance criteria.
 */
public abstract class ListProvider {
    /**
     * Default constructor for ListProvider.
     */
    protected ListProvider() {
    }

    /**
     * Gets all available items from this list provider.
     * 
     * @return An array of FontInfo objects
     */
    public abstract FontInfo[] getItems();

    /**
     * Determines if an item matches a given query string.
     * 
     * @param item The item to test against the query
     * @param query The search query string
     * @return true if the item matches the query, false otherwise
     */
    public abstract boolean matchesQuery(FontInfo item, String query);

    /**
     * Determines if an item should be accepted/included in the result set.
     * 
     * @param item The item to test for acceptance
     * @return true if the item should be accepted, false otherwise
     */
    public abstract boolean isAccepted(FontInfo item);
}
