/*
 * Mutable record of one fetch: type, address, optional query and payload, response handler, retry
 * count, start time and open HTTP connection, all public and used directly by the pool and the
 * settings form.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public final class FetchRequest 
{
  public int type;
  public int retries = 0;
  public String url;
  public String query;
  public ResponseHandler listener;
  public Object payload;
  public boolean urgent = false;
  public long startTime = 0L;
  public HttpConnection connection;

  public FetchRequest(int type, int retries, String url, ResponseHandler resultListener) {
    this.type = type;
    this.retries = retries;
    this.url = url;
    this.listener = resultListener;
  }
}
