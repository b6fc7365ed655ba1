package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/** A form of the page; activating one of its submit widgets sends the form. */
public final class HtmlForm implements CommandHandler {
	private final LayoutContext document;
	private final String action;
	private final String method;
	private final Vector fields = new Vector();

	/** A null action means the current page. */
	public HtmlForm(LayoutContext document, String action, String method, String enctype) {
		this.document = document;
		if (action == null) {
			this.action = document.base;
		} else {
			this.action = LayoutContext.resolve(document.base, action);
		}
		this.method = method;
	}

	/** Scripts do not run, so the form keeps none */
	public void setScript(String script) {
	}

	void add(ContentWidget field) {
		fields.addElement(field);
	}

	/** Sends the named fields, of the submit widgets only the one activated, URL-encoded. */
	public void activate(ContentWidget submit) {
		StringBuffer query = new StringBuffer();
		try {
			for (int i = 0; i < fields.size(); i++) {
				ContentWidget w = (ContentWidget) fields.elementAt(i);
				if (w.name != null && (w.getKind() != 6 || w == submit)) {
					if (query.length() > 0) {
						query.append("&");
					}
					query.append(NewsFeedController.urlEncode(w.name))
							.append('=').append(NewsFeedController.urlEncode(w.value));
				}
			}
		} catch (IOException e) {
		}
		if ("GET".equals(method)) {
			int q = action.indexOf('?');
			String url = action;
			if (q >= 0) {
				url = action.substring(0, q);
			}
			document.request(url + "?" + query, method, null, null);
		} else {
			Hashtable headers = new Hashtable();
			headers.put("Content-Type", "application/x-www-form-urlencoded");
			document.request(action, method, headers, query.toString().getBytes());
		}
	}
}
