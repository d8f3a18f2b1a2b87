/*
 * A FilteredSearch of kind cond_index_search that also stores a label, given alongside the key,
 * term and value it passes up.
 */
package unnamed;

public final class ConditionalIndexSearch extends FilteredSearch {
    private String label = null;
    ConditionalIndexSearch(String key, String term, String label, String value) {
        super(key, term, value, "");
        this.label = label;
    }

    final String getKind() {
        return "cond_index_search";
    }

    public final String getLabel() {
        return label;
    }
}
