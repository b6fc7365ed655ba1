package unnamed;

/** Runs the action of a form widget, e.g. submits its form. */
public interface CommandHandler {
	void activate(ContentWidget widget);
}
