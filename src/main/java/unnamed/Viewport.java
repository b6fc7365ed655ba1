/*
 * Display surface contract: size, user agent, URL handling and redraws.
 */
package unnamed;

public interface Viewport {

	public int getWidth();
	public String getUserAgent();
	public int getHeight();
	boolean handleUrl(String url, String contentType);
	public void refresh();
	public void repaint();
	
}
