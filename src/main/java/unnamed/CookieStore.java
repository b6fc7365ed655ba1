package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The browser's cookies, kept per host, and the connection of the running load so that it can be
 * cancelled.
 */
public final class CookieStore {
	/** "host name" -> "name=value" */
	private final Hashtable cookies = new Hashtable();

	HttpConnection connection;

	/** Reads the cookies saved under name, one record "host name=value" per cookie. */
	public void load(String name) throws IOException {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement();) {
				String s = new String(e.nextRecord(), "UTF-8");
				put(s.substring(0, s.indexOf(' ')), s.substring(s.indexOf(' ') + 1));
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void save(String name) throws IOException {
		try {
			try {
				RecordStore.deleteRecordStore(name);
			} catch (RecordStoreNotFoundException e) {
			}
			RecordStore rs = RecordStore.openRecordStore(name, true);
			for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				byte[] b = (key.substring(0, key.indexOf(' ') + 1) + cookies.get(key)).getBytes("UTF-8");
				rs.addRecord(b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Closes the connection of the running load. */
	public void cancel() {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
	}

	/** Forgets all cookies. */
	public void clear() {
		cookies.clear();
	}

	/** The Cookie header for url, or null. */
	String header(String url) {
		StringBuffer b = new StringBuffer();
		for (Enumeration e = cookies.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.startsWith(host(url) + " ")) {
				if (b.length() > 0) {
					b.append("; ");
				}
				b.append(cookies.get(key));
			}
		}
		if (b.length() > 0) {
			return b.toString();
		}
		return null;
	}

	/** Keeps the name=value part of each Set-Cookie field of the response. */
	void store(String url, HttpConnection c) throws IOException {
		String key;
		for (int i = 0; (key = c.getHeaderFieldKey(i)) != null; i++) {
			if ("set-cookie".equals(key.toLowerCase())) {
				String v = c.getHeaderField(i);
				if (v.indexOf(';') >= 0) {
					v = v.substring(0, v.indexOf(';'));
				}
				put(host(url), v);
			}
		}
	}

	private void put(String host, String cookie) {
		int i = cookie.indexOf('=');
		String name = cookie;
		if (i >= 0) {
			name = cookie.substring(0, i);
		}
		cookies.put(host + " " + name.trim(), cookie.trim());
	}

	private static String host(String url) {
		int s = url.indexOf("//") + 2;
		int e = url.indexOf('/', s);
		if (e < 0) {
			e = url.length();
		}
		return url.substring(s, e);
	}
}
