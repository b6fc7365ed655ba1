/*
 * Holds a command's link URL, an optional handler and menu state (selected, enabled, priority).
 * Every constructor passes Command.OK with priority 1 to the superclass and ignores its type and
 * appearance arguments, so those values never reach the platform.
 */
package unnamed;

import javax.microedition.lcdui.Command;

/** Menu command. */
public final class MenuCommand extends Command {

    private String url;

    private CommandHandler handler;

    private String title = null;

    private boolean selected = false;

    private boolean enabled = true;

    /**
     * This is separate from the superclass priority, which stays 1.
     */
    private int priority = 5;

    private boolean menu = false;

    /**
     * For the menu form the platform label is always "Menu". The passed text is kept only in
     * title, and url and handler stay null.
     */
    public MenuCommand(final String menuTitle) {
        super("Menu", Command.OK, 1);
        title = menuTitle;
        menu = true;
    }

    public MenuCommand(
            final String title, final int type, final int appearance, final String url) {
        super(title, Command.OK, 1);
        this.url = url;
    }

    public MenuCommand(final String title, int type, final int appearance, final String url, final CommandHandler handler) {
        super(title, Command.OK, 1);
        this.url = url;
        this.handler = handler;
    }

    public final String getUrl() {
        return url;
    }

    public final CommandHandler getHandler() {
        return handler;
    }

    public final String getTitle() {
        return title;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final int getPriority() {
        return priority;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final boolean isMenu() {
        return menu;
    }
}
