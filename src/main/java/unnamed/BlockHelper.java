/*
 * Holds no state; both constructors take a DictionarySearch and ignore it.
 */
package unnamed;

public final class BlockHelper {
   private BlockHelper(DictionarySearch search, byte unused) {
   }

   BlockHelper(DictionarySearch search) {
      this(search, (byte)0);
   }
}
