/*
 * Classifies navigation actions by the string a subclass returns from getKind; each check is an
 * exact string comparison.
 */
package unnamed;

public abstract class NavAction {
   /**
    * Must not return null, or every check throws.
    */
   abstract String getKind();

   public final boolean isIndexSearch() {
      return this.getKind().equals("index_search");
   }

   public final boolean isFilteredIndexSearch() {
      return this.getKind().equals("filtered_index_search");
   }

   public final boolean isCondIndexSearch() {
      return this.getKind().equals("cond_index_search");
   }

   public final boolean isDial() {
      return this.getKind().equals("dial");
   }

   public final boolean isHistoryBack() {
      return this.getKind().equals("history.back");
   }
}
