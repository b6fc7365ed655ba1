/*
 * Runs the owner widget's secondaryCommand through that widget's commandListener once the thread
 * is started, away from the caller.
 */
package unnamed;

// 辅助动作执行线程：用于在后台执行 secondaryCommand 对应的逻辑。
final class AuxLoaderThread extends Thread {

   private final Widget owner;

   AuxLoaderThread(BrowserView controller, Widget owner) {
      this.owner = owner;
   }

   public final void run() {
      this.owner.commandListener.onCommand(this.owner.secondaryCommand, this.owner);
   }
}
