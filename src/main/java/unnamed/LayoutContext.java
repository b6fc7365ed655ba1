package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads an HTML page over HTTP on its own PageLoadThread and lays it out: one element per tag,
 * kept on a stack while the tag is open. Links the application takes itself never load.
 */
public abstract class LayoutContext implements Logger {
	private static final String BLOCK = ",p,div,form,table,tr,h1,h2,h3,h4,h5,h6,hr,html,body,meta,title,script,style,";
	private static final String LIST = ",ul,ol,dl,li,dt,dd,";
	private static final String VOID = ",br,img,input,hr,meta,link,base,area,col,param,";

	/** Receives the outcome of each load; the context itself unless replaced. */
	public Logger listener = this;

	/** Notified to drop a pending refresh. */
	public Object refreshLock = new Object();

	public String script;

	/** True from the start of a load until its listener reports the end */
	public boolean loading;

	/** Set when the user stops the running load; each new load clears it */
	protected boolean stopRequested = false;

	/** The URL of the page being parsed, against which links resolve. */
	String base;

	private final String[] entities;
	private final Vector stack = new Vector();
	private final CookieStore cookies = new CookieStore();
	/** The thread of the running load; any other is superseded or stopped */
	private volatile Thread running;

	/** @param entities groups of three: character, numeric reference, entity name */
	public LayoutContext(String[] entities) {
		this.entities = entities;
	}

	public CookieStore cookieStore() {
		return cookies;
	}

	/** Ends the running load as stopped by the user, whose end then shows no error. */
	public abstract void cancelLoad();

	/** Cancels the running load and any pending refresh. */
	public void stopLoading() {
		running = null;
		synchronized (refreshLock) {
			refreshLock.notifyAll();
		}
	}

	/** Starts loading url unless the application handles the link itself. */
	public void request(String url, String method, Hashtable headers, byte[] body) {
		if (BrowserView.getViewport().handleUrl(url, null)) {
			return;
		}
		// A load still running gives way to this one as if the user stopped it
		cancelLoad();
		stopRequested = false;
		synchronized (refreshLock) {
			refreshLock.notifyAll();
		}
		Thread t = new PageLoadThread(this, url, method, headers, body);
		running = t;
		loading = true;
		t.start();
	}

	public void logError(String url, String method, Hashtable headers, Throwable t) {
	}

	/** Whether the calling load thread was superseded or stopped, so that its end reports nothing */
	protected final boolean superseded() {
		return running != Thread.currentThread();
	}

	/** The open element on top of the stack, or null. */
	public StyledElement getCurrentElement() {
		if (stack.isEmpty()) {
			return null;
		}
		return (StyledElement) stack.lastElement();
	}

	/** Fetches url, following up to five redirects, and lays the page out. */
	public Flow load(String url, String method, Hashtable headers, byte[] body)
			throws IOException, XmlPullParserException {
		HttpConnection c = null;
		InputStream in = null;
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		String type;
		int status;
		try {
			for (int i = 0;; i++) {
				c = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
				cookies.connection = c;
				c.setRequestMethod(method);
				c.setRequestProperty("User-Agent", BrowserView.getViewport().getUserAgent());
				if (headers != null) {
					for (Enumeration e = headers.keys(); e.hasMoreElements();) {
						String key = (String) e.nextElement();
						c.setRequestProperty(key, (String) headers.get(key));
					}
				}
				String cookie = cookies.header(url);
				if (cookie != null) {
					c.setRequestProperty("Cookie", cookie);
				}
				if (body != null) {
					OutputStream out = c.openOutputStream();
					out.write(body);
					out.close();
				}
				status = c.getResponseCode();
				cookies.store(url, c);
				String location = c.getHeaderField("Location");
				if (i == 5 || location == null
						|| (status != HttpConnection.HTTP_MOVED_PERM && status != HttpConnection.HTTP_MOVED_TEMP
								&& status != HttpConnection.HTTP_SEE_OTHER && status != HttpConnection.HTTP_TEMP_REDIRECT)) {
					break;
				}
				url = resolve(url, location);
				method = "GET";
				body = null;
				c.close();
			}
			type = c.getType();
			if (BrowserView.getViewport().handleUrl(url, type)) {
				Flow flow = new Flow(url);
				flow.cancelled = true;
				return flow;
			}
			// Any other answer is reported as an error, like a host that cannot be reached.
			if (status != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + status);
			}
			in = c.openInputStream();
			long length = c.getLength();
			byte[] b = new byte[1024];
			for (int n; (n = in.read(b)) > 0;) {
				page.write(b, 0, n);
				if (length > 0 && !superseded()) {
					listener.logEvent(url, (byte) 0, (int) (page.size() * 99 / length));
				}
			}
		} finally {
			if (in != null) {
				in.close();
			}
			if (c != null) {
				c.close();
			}
		}
		Flow flow = new Flow(url);
		String encoding = null;
		if (type != null && type.toLowerCase().indexOf("charset=") >= 0) {
			encoding = type.substring(type.toLowerCase().indexOf("charset=") + 8).trim();
		}
		parse(new ByteArrayInputStream(page.toByteArray()), encoding, flow);
		flow.failed = flow.getRoot() == null;
		if (!flow.cancelled) {
			listener.logEvent(url, (byte) 0, 100);
		}
		return flow;
	}

	private void parse(InputStream in, String encoding, Flow flow)
			throws IOException, XmlPullParserException {
		synchronized (stack) {
			base = flow.base;
			stack.removeAllElements();
			AttributeReader p = new AttributeReader();
			p.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
			p.setInput(in, encoding);
			for (int i = 0; i + 2 < entities.length; i += 3) {
				p.defineEntityReplacementText(entities[i + 2], entities[i]);
			}
			StringBuffer text = new StringBuffer();
			// nextToken delivers kXML's relaxed-mode notes as comments, which are skipped.
			for (int t = p.nextToken(); t != XmlPullParser.END_DOCUMENT; t = p.nextToken()) {
				if (superseded()) {
					flow.cancelled = true;
					return;
				}
				if (t == XmlPullParser.TEXT || t == XmlPullParser.ENTITY_REF
						|| t == XmlPullParser.CDSECT || t == XmlPullParser.IGNORABLE_WHITESPACE) {
					if (p.getText() != null) {
						text.append(p.getText());
					}
					continue;
				}
				if (t != XmlPullParser.START_TAG && t != XmlPullParser.END_TAG) {
					continue;
				}
				StyledElement cur = getCurrentElement();
				if (cur != null && text.length() > 0) {
					cur.attach(cur, text.toString());
				}
				text.setLength(0);
				String tag = "," + p.getName().toLowerCase() + ",";
				boolean empty = VOID.indexOf(tag) >= 0;
				if (t == XmlPullParser.END_TAG) {
					if (!empty && cur != null) {
						stack.removeElementAt(stack.size() - 1);
						cur.measure(flow);
					}
					continue;
				}
				StyledElement e;
				if (BLOCK.indexOf(tag) >= 0) {
					e = new HtmlLayoutBox();
				} else if (LIST.indexOf(tag) >= 0) {
					e = new ListElement();
				} else {
					e = new InlineElement();
				}
				// render reads its parent through getCurrentElement, so the push comes after it.
				e.render(this, flow, p);
				if (empty || p.getEventType() == XmlPullParser.END_TAG) {
					e.measure(flow);
				} else {
					stack.addElement(e);
				}
			}
		}
	}

	/** Resolves href against the page URL base. */
	static String resolve(String base, String href) {
		int colon = href.indexOf(':');
		if (base == null || (colon > 0 && (href.indexOf('/') < 0 || href.indexOf('/') > colon))) {
			return href;
		}
		int host = base.indexOf('/', base.indexOf("//") + 2);
		if (host < 0) {
			host = base.length();
		}
		String path = base;
		if (base.indexOf('?') >= 0) {
			path = base.substring(0, base.indexOf('?'));
		}
		if (href.startsWith("//")) {
			return base.substring(0, base.indexOf("//")) + href;
		} else if (href.startsWith("/")) {
			return base.substring(0, host) + href;
		} else if (href.startsWith("#")) {
			return base + href;
		} else if (href.startsWith("?")) {
			return path + href;
		}
		int slash = path.lastIndexOf('/');
		if (slash < host) {
			return base.substring(0, host) + "/" + href;
		}
		return path.substring(0, slash + 1) + href;
	}
}
