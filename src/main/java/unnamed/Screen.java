package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * 代表了系统上的各种 <code>Screen</code>
 */
public interface Screen {
	/**
	 * 绘制当前 <code>Screen</code> 内容
	 * 
	 * @param g
	 */
	public void paint(Graphics g);

	public void keyPressed(int keyCode);

	public void keyReleased(int keyCode);

	public void keyRepeated(int keyCode);

	public void pointerPressed(int x, int y);

	public void pointerReleased(int x, int y);

	public void pointerDragged(int x, int y);

	/**
	 * ScreenStack.bringToFront treats "menu", "option" and "j2me" as screens that stay above other screens.
	 */
	public String getType();

	public void sizeChanged(int w, int h);

	public int getHeight();

	public int getTop();

	public boolean isScrollable();

	public Displayable getDisplayable();

	/**
	 * ScreenStack passes false when a screen is covered or removed, and true when it becomes the
	 * top.
	 */
	public void setActive(boolean active);

}
