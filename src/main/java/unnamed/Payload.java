/*
 * Holds either text or bytes with a priority; binary records which constructor ran, and so which
 * field is set.
 */
package unnamed;

public final class Payload {
   boolean binary;
   String text;
   byte[] bytes;
   private int priority;

   public Payload(String text, int priority) {
      this.text = text;
      this.binary = false;
      this.priority = priority;
   }

   public Payload(byte[] bytes, int priority) {
      this.bytes = bytes;
      this.binary = true;
      this.priority = priority;
   }

   public final int getPriority() {
      return this.priority;
   }
}
