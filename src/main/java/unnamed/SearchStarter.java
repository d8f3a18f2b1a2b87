package unnamed;

public final class SearchStarter {
   private final DocumentController session;

   /**
    * Opens a batch on the session first. A null or empty text only reports an empty result and
    * returns null, with no fetch thread.
    */
   public final Thread startSearch(SearchProgressForm progress, String text, int mode) {
      this.session.batch.releaseLock();
      if (text == null || text.length() <= 0) {
         progress.showResult(true);
         return null;
      } else {
         int startPoint = DocumentController.getHistoryStack(this.session).peekPosition();
         if (DocumentController.getSearchText(this.session).equals(text) && DocumentController.getMatchIndex(this.session) >= 0) {
            // Only the low three bits of mode are checked. For values 0 to 3, a repeat search on
            // the same text starts no earlier than the last match index.
            int back = mode & 7;
            if (back == 1 || back == 0) {
               if (startPoint < DocumentController.getMatchIndex(this.session)) {
                  startPoint = DocumentController.getMatchIndex(this.session);
               }
            }

            if (back == 2 || back == 3) {
               if (startPoint < DocumentController.getMatchIndex(this.session)) {
                  startPoint = DocumentController.getMatchIndex(this.session);
               }
            }
         }
         // Stored only after the comparison above, which needs the previous text.
         DocumentController.setSearchText(this.session, text);

         progress.startProgress(0, this.session.document.header.textLength - 1);
         ReaderController controller = new ReaderController(this.session.document);
         controller.setPage(this.session);
         return controller.startFetch(progress, text, mode, false, -1, startPoint, this.session.document.header.textLength - 1);
      }
   }

   /**
    * Closes the batch that startSearch opened, but only for a non-negative position.
    */
   final void showMatch(int position, int matchStart, int matchEnd, boolean isBackward, boolean isNewPath) {
      Rgb newEntry = new Rgb(matchStart, matchEnd, DocumentController.getHighlightColor(this.session));
      if (position >= 0) {
         this.session.navigator.seekTo(position, true, true);
         this.session.buffer.cursor.addListener(newEntry);
         // matchStart + 1 makes the next search resume just past this hit.
         DocumentController.setMatchIndex(this.session, matchStart + 1);
         this.session.batch.restart();
      }

   }

   private SearchStarter(DocumentController session, byte unused) {
      this.session = session;
   }

   SearchStarter(DocumentController session) {
      this(session, (byte)0);
   }
}
