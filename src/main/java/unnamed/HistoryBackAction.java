package unnamed;

public final class HistoryBackAction extends NavAction {
   HistoryBackAction() {
   }

   /**
    * Must equal the string that NavAction.isHistoryBack compares against.
    */
   final String getKind() {
      return "history.back";
   }
}
