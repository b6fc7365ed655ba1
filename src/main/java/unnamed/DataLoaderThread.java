package unnamed;

final class DataLoaderThread extends Thread {

   // 触发加载的控件，其 selectCommand 交给 commandListener 处理
   private final Widget owner;

   // 在独立线程中执行 selectCommand 对应的逻辑
   DataLoaderThread(BrowserView controller, Widget owner) {
      this.owner = owner;
   }

   public final void run() {
      // The listener runs on this thread, not the UI thread.
      owner.commandListener.onCommand(owner.selectCommand, this.owner);
   }
}
