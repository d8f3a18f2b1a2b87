/*
 * A SearchIndexItem that also carries a term and a scope. It passes key and value to its
 * superclass and reports its kind as filtered_index_search.
 */
package unnamed;

public class FilteredSearch extends SearchIndexItem {

    private String term = null;
    private String scope = null;
    
    
    FilteredSearch(String key, String term, String value, String scope) {
        super(key, value);
        this.term = term;
        this.scope = scope;
    }

    
    String getKind() {
        return "filtered_index_search";
    }


    public final String getTerm() {
        return term;
    }


    public final String getScope() {
        return scope;
    }

    
}
