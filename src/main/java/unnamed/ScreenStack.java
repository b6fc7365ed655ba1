package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * 简单的 <code>Screen</code> 堆栈
 */
public final class ScreenStack implements Destroyable {
	private AppHost controller;

	private Screen home;
	private Displayable current;

	private MIDlet midlet;

	private int state = STATE_NONE;

	private Vector stack = null;

	/*
	 * 可能的状态：
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_ACTIVE = 1;
	private static final int STATE_PAUSED = 2;
	private static final int STATE_RESUMED = 3;
	private static final int STATE_DESTROYED = 4;

	public ScreenStack(MIDlet midlet, AppHost controller) {
		super();

		this.midlet = midlet;
		this.controller = controller;

		stack = new Vector();

		state = STATE_ACTIVE;
	}

	/**
	 * Calls setCurrent only when d differs from the last one shown. A null d leaves the display as
	 * it is but still records null as current.
	 */
	private void showDisplayable(Displayable d) {
		Display display = Display.getDisplay(midlet);

		if (d != null) {
			if (current != d) {
				display.setCurrent(d);
			}
		}

		current = d;
	}

	/**
	 * 推入一个 <code>Screen</code>
	 * 
	 * @param scr
	 */
	public final void push(Screen scr) {
		// The first screen pushed on an empty stack is home, the root that remove and reset keep.
		if (stack.isEmpty()) {
			home = scr;
		} else {
			peek().setActive(false);
		}

		stack.addElement(scr);
		scr.setActive(true);
		showDisplayable(scr.getDisplayable());
	}

	/**
	 * 将指定 <code>Screen</code> 重新放入堆栈并显示
	 * 
	 * @param scr
	 */
	public final void bringToFront(Screen scr) {
		if (controller != null && scr != null) {
			Screen s = null;

			// Removes every copy of scr. Walking backwards keeps the indices not yet visited
			// valid.
			for (int i = stack.size() - 1; i >= 0; i--) {
				s = (Screen) stack.elementAt(i);
				if (s == scr) {
					stack.removeElementAt(i);
				}
			}

			Screen sc = peek();
			sc.setActive(false);

			// 当前为菜单类页面且新页面不是时，新页面放在当前页面之下；否则放在顶部
			boolean isCurrentHasMenu = false;
			if (sc.getType().equals("menu")
					|| sc.getType().equals("option")
					|| sc.getType().equals("j2me")) {

				isCurrentHasMenu = true;
			}

			// A menu, option or j2me screen on top stays on top when scr is not one of those
			// kinds. For example, [A, M] with bringToFront(B) gives [A, B, M].
			if (!isCurrentHasMenu) {
				stack.addElement(scr);
			} else if (!(scr.getType().equals("menu")
					|| scr.getType().equals("option")
					|| scr.getType().equals("j2me"))) {
				stack.insertElementAt(scr, stack.size() - 1);
			} else {
				stack.addElement(scr);
			}

			showDisplayable(scr.getDisplayable());
		}
		// Runs even when scr or controller is null, so the top screen is always reactivated.
		peek().setActive(true); //resume the screen run before it's closed
	}

	/**
	 * 移除指定 <code>Screen</code>
	 * 
	 * 不能移除 <code>home</code>
	 * 
	 * @param scr
	 */
	public final void remove(Screen scr) {
		if (scr == home) {
			return;
		}

		int index = stack.lastIndexOf(scr);
		// Index 0 is never removed, and a screen not in the stack (-1) is ignored.
		if (index > 0) {
			stack.removeElementAt(index);

			scr.setActive(false);

			peek().setActive(true);

			showDisplayable(peek().getDisplayable());
		}
	}

	/**
	 * 取得堆栈顶部 <code>Screen</code>, 但不出栈
	 */
	public final Screen peek() {
		// An empty stack falls back to home.
		if (stack.isEmpty())
			return home;

		return (Screen) stack.lastElement();
	}

	public final void pause() {
		switch (state) {
		case STATE_ACTIVE:
		case STATE_RESUMED:
			state = STATE_PAUSED;
			break;
		default:
		}
	}

	public final void resume() {
		switch (state) {
		case STATE_PAUSED:
			state = STATE_RESUMED;
			break;
		default:
		}
	}

	/**
	 * 在 <code>Active</code>, <code>Paused</code>, <code>Resumed</code>
	 * 时，应该都能接收 <code>destroy()</code>
	 * 
	 */
	public final void stateControlDestroy() {
		switch (state) {
		case STATE_ACTIVE:
		case STATE_PAUSED:
		case STATE_RESUMED:
			state = STATE_DESTROYED;
			break;
		default:
		}
	}

	/**
	 * Returns the live Vector, so any change to it changes this stack.
	 */
	public final Vector getStack() {
		return stack;
	}

	/**
	 * Leaves only home on the stack.
	 */
	public final void reset() {
		stack.removeAllElements();
		push(home);
	}
}
