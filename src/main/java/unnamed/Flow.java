package unnamed;

/**
 * The result of one page load: the root container, the open form, the title and the meta
 * refresh target.
 */
public final class Flow {
	final String base;
	private Container root;
	private HtmlForm form;
	private String url;
	private int refreshDelay;
	boolean failed;
	boolean cancelled;

	Flow(String base) {
		this.base = base;
	}

	public Container getRoot() {
		return root;
	}

	public void setRoot(Container root) {
		this.root = root;
	}

	public boolean isFailed() {
		return failed;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** The refresh target, or null when the page asks for no refresh. */
	public String getUrl() {
		return url;
	}

	/** The refresh delay in seconds. */
	public int getRefreshDelay() {
		return refreshDelay;
	}

	public HtmlForm getForm() {
		return form;
	}

	public void setForm(HtmlForm form) {
		this.form = form;
	}

	/** The title is not shown anywhere, so it is not kept */
	public void setTitle(String title) {
	}

	/** Reads http-equiv="refresh" content="N; url=..."; without a url the page itself reloads. */
	public void addMeta(AttributeReader reader) {
		String equiv = reader.getAttributeValue(null, "http-equiv");
		String content = reader.getAttributeValue(null, "content");
		if (equiv == null || content == null || !"refresh".equals(equiv.toLowerCase())) {
			return;
		}
		int i = content.indexOf(';');
		String delay = content;
		if (i >= 0) {
			delay = content.substring(0, i);
		}
		try {
			refreshDelay = Integer.parseInt(delay.trim());
		} catch (NumberFormatException e) {
		}
		i = content.toLowerCase().indexOf("url=");
		if (i < 0) {
			url = base;
		} else {
			url = LayoutContext.resolve(base, content.substring(i + 4).trim());
		}
	}
}
