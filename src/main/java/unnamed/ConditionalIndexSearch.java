package unnamed;

public final class ConditionalIndexSearch extends FilteredSearch {
    private String label = null;
    ConditionalIndexSearch(String k, String n, String l, String h) {
        super(k, n, h, "");
        this.label = l;
    }

    final String getKind() {
        return "cond_index_search";
    }

    public final String getLabel() {
        return label;
    }
}
