package unnamed;

import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.microedition.pki.CertificateException;

/**
 * Runs one page load off the UI thread and reports the outcome through loader.listener. After a
 * page with a refresh URL loads, it can wait and then reload that URL.
 */
final class PageLoadThread extends Thread {
	private final String url, method;
	private final Hashtable headers;
	private final LayoutContext loader;
	private final byte[] body;

	PageLoadThread(LayoutContext loader, String url, String method,
			Hashtable headers, byte[] body) {
		this.loader = loader;
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.body = body;
	}

	public final void run() {
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		try {
			Flow flow = loader.load(url, method, headers, body);
			if (flow != null) {
				// A cancelled load is reported as an error, not as a loaded page.
				if (flow.isCancelled() == true)
					this.loader.listener
							.logError(this.url, this.method, this.headers,
									new InterruptedIOException("User cancel"));
				else {
					this.loader.listener.logNode(this.url, flow);
					if (flow.getUrl() == null) {
						// don't schedule a refresh if there is no refresh
						// URL.
						return;
					}

					// Handle Refresh. Wait the refresh delay, given in
					// seconds.

					long refreshDelay = flow.getRefreshDelay() * 1000;
					// The delay is given in seconds, so 5 becomes 5000 ms. A delay of zero or less
					// skips the wait and refreshes at once.
					if (refreshDelay > 0) {
						long lockStartTime = System.currentTimeMillis();
						// Another thread can notify refreshLock to end the wait early. Elapsed
						// time is measured from before taking the lock.
						synchronized (this.loader.refreshLock) {
							try {
								loader.refreshLock.wait(refreshDelay);
							} catch (InterruptedException e) {
								new StringBuffer()
										.append(
												"LoadPageAsync thread interrupted while waiting on the refreshLock for ")
										.append(refreshDelay).append(
												"ms.").toString();
								// ignore.
							}
						}
						// See if we waited for at least our delay time or if we
						// were notified. If we were notified then don't
						// load this refresh.
						if ((System.currentTimeMillis() - lockStartTime) < refreshDelay) {
							// Less time passed than the delay, so the wait was cut short by a
							// notify or an interrupt. The refresh is dropped.
							return;
						}
					}

					// If this widget is still on top of its current window
					// (and its window
					// is still on top if it uses a separated window), then
					// load the
					// refreshed page.

					Widget current = BrowserView.getInstance().current();
					// Refresh only while the flow's target is still shown, either as the current
					// widget or as the first widget of the current HistoryEntry, in a browser
					// screen that is still open.
					if (((current instanceof HistoryEntry && ((HistoryEntry) current)
							.getChild(0) == flow.getRoot())
							|| current == flow.getRoot())
							&& ScreenView.navigator.getScreens().contains(BrowserView.getViewport())) {
						// A refresh is always a plain GET with no headers and no body.
						this.loader.request(flow.getUrl(), "GET", null, null);
						return;
					}
					new StringBuffer().append("Ignoring refresh to ").append(
							flow.getUrl()).toString();
				}
			} else if (this.loader.listener != null) {
				this.loader.listener.logError(this.url, this.method,
						this.headers, new NullPointerException("No page loaded."));
			}
		} catch (OutOfMemoryError t) {
			// Clears the busy state before reporting.
			BrowserView.getInstance().setBusy(false);
			if (this.loader.listener != null) {
				this.loader.listener.logError(this.url, this.method,
						this.headers, t);
			}
		} catch (CertificateException e) {
			if (this.loader.listener != null) {
				this.loader.listener.logError(this.url, this.method,
						this.headers, e);
			}
		} catch (Throwable t) {
			if (this.loader.listener != null) {
				this.loader.listener.logError(this.url, this.method,
						this.headers, t);
			}
		}
	}
}
