/*
 * Runnable that starts a new ItemLoaderThread for its PlaybackController only when pending is set.
 * It clears the flag first, so one request starts at most one thread.
 */
package unnamed;

final class WorkerRunner implements Runnable {
   public boolean pending;
   private final PlaybackController owner;

   private WorkerRunner(PlaybackController owner, byte unused) {
      this.owner = owner;
      this.pending = false;
   }

   public final void run() {
      if (this.pending) {
         this.pending = false;

         // A thread that fails to start is ignored, and pending stays cleared.
         try {
            PlaybackController.setWorker(this.owner, new ItemLoaderThread(this));
            PlaybackController.getWorker(this.owner).start();
         } catch (IllegalThreadStateException e) {
         }

      }
   }

   static PlaybackController getPlaybackController(WorkerRunner self) {
      return self.owner;
   }

   WorkerRunner(PlaybackController owner) {
      this(owner, (byte)0);
   }
}
