package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public interface WidgetCommandListener extends CommandListener { // component listener

  /**
   * Like commandAction, but the implementer also receives a Widget.
   */
  public abstract void onCommand ( Command command, Widget widget );
}
