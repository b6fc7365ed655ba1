/*
 * Plays a full-screen sliding transition between a snapshot of the parent's content and a captured
 * screen image. The first paint renders the parent into an offscreen image, and every paint then
 * draws both images shifted by offsetX. Each call to isSelectable is a 30 ms tick that moves
 * offsetX by one step, and isVisible turns false after three ticks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollingImageView extends BlockBox {

   private int mode;
   private int frameCount = 0;
   private Image cachedImage = null;
   private Image backgroundImage;
   private long lastTickTime;
   private int step;
   private int offsetX;
   private int startX;

   public final boolean isVisible() {
      // Three ticks of width/3 cover one full width, so the slide has ended by then.
      return this.frameCount < 3;
   }

   public final void paint(Graphics g) {
      int subMode;
      if (this.backgroundImage == null) {
         return;
      }

      if (this.cachedImage == null) {
         try {
            // 首次渲染：缓存页面内容快照
            this.cachedImage = Image.createImage(this.width, this.height);
            Graphics cacheGraphics = this.cachedImage.getGraphics();
            this.getParent().paint(cacheGraphics);
         } catch (OutOfMemoryError e) {
            // 内存不足：通知控制器并直接结束动画
            BrowserView.getInstance().setAnimationsEnabled(false);
            // Setting three ticks makes isVisible false, so the transition stops at once.
            this.frameCount = 3;
            return;
         }
      }

      // The high byte picks the layout, and the low byte picks the direction in isSelectable.
      switch (this.mode & 0xff00) {
         case 256:
            g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.cachedImage, this.offsetX, 0, Graphics.TOP | Graphics.LEFT);
            break;
         case 512: //水平滚动
            subMode = this.mode & 255;
            if (subMode == 2) {
               //背景紧跟在内容右侧
               g.drawImage(this.backgroundImage, this.width + this.offsetX, 0, Graphics.TOP | Graphics.LEFT);
               g.drawImage(this.cachedImage, this.offsetX, 0, Graphics.TOP | Graphics.LEFT);
               return;
            }

            //背景紧跟在内容左侧
            g.drawImage(this.backgroundImage, 0 - (this.width - this.offsetX), 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.cachedImage, this.offsetX, 0, Graphics.TOP | Graphics.LEFT);
      }

      return;
   }



   public ScrollingImageView(Widget parent, int type) {
      super(parent);
      // 0x202 selects the horizontal layout with rightward movement.
      this.mode = 0x202;
      BrowserView controller = BrowserView.getInstance();
      this.setWidth(controller.getWidth());
      this.setHeight(controller.getHeight());
      this.backgroundImage = BrowserView.getInstance().getScreenImage(false);
      // With width 240 the step is 80, so offsetX goes from -240 to -160, -80 and then 0.
      this.step = this.width / 3;
      // 内容从屏幕左侧外开始
      this.offsetX = -this.width;
      this.startX = 0;
      this.lastTickTime = System.currentTimeMillis();
   }

   public final boolean isSelectable() {
      long now;
      // Returns true only when a frame actually advanced.
      if ((now = System.currentTimeMillis()) - this.lastTickTime >= 30L) {
         this.lastTickTime = now;
         ++this.frameCount;
         switch(this.mode & 255) {
         case 1:
            //内容向左移动
            this.offsetX -= this.step;
            break;
         case 2:
            //内容向右移动
            this.offsetX += this.step;
            break;
         default:
            break;
         }
         return true;
      }

      return false;
   }
}
