/*
 * Callback that receives a command triggered on a given widget.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public interface WidgetCommandListener { // component listener

  public abstract void onCommand ( Command command, Widget widget );
}
