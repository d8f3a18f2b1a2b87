/*
 * Maps language ids to Hyphenator instances and keeps a built-in default entry.
 */
package unnamed;

import java.util.Hashtable;

public final class LookupCache {

    private Hashtable cache;
    private Hyphenator defaultEntry;

    public LookupCache() {
        cache = new Hashtable();
        defaultEntry = new Hyphenator();
    }

    /**
     * Tries the requested id, then id 0, in the table. When both miss, the loop returns the
     * built-in entry, either as an exact match for id 0 or as the fallback that 0 supplies for any
     * other id.
     */
    public final Hyphenator lookup(int languageId) {
        Object obj = cache.get(new Integer(languageId));
        Object fallback = null;
        if (obj == null) {
            obj = cache.get(new Integer(0));
            if (obj == null) {
                // Languages served by the built-in entry; 0 is the default language.
                int languageIds[] = {0};
                int element = 0;

                while (element < languageIds.length) {
                    if (languageIds[element] == languageId) {
                        obj = defaultEntry;
                        break;
                    }
                    if (languageIds[element] == 0)
                        fallback = defaultEntry;
                    element++;
                }
            }
            if (obj == null)
                obj = fallback;
        }
        return (Hyphenator)obj;
    }

}
