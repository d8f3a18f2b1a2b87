/*
 * Holds a key and a value, both set at construction, as a NavAction whose kind string is
 * "index_search".
 */
package unnamed;

public class SearchIndexItem extends NavAction {
    private String key = null;
    private String value = null;

    SearchIndexItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    String getKind() {
        return "index_search";
    }

    public final String getValue() {
        return this.value;
    }

    public final String getKey() {
        return this.key;
    }
}
