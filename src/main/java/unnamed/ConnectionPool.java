/*
 * Tracks in-flight fetch requests and, while any are tracked, keeps one repeating host task
 * running every 2000 ms that checks a single request per tick in round-robin order. A request
 * younger than 60000 ms only has its listener's status text shown. An older one has its HTTP
 * connection closed and cleared, and a "Give up" status is shown. All access to the vector, the
 * timer and the cursor goes through synchronized methods; the timer stops itself once the vector
 * is empty, and startTimer restarts it after closeAll.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

final class ConnectionPool implements Tickable {

  private AppHost navigator;
  private ScheduledTask pollTimer = null;
  public Vector connections = new Vector();
  private FetchRequest current;
  

  public ConnectionPool(AppHost navigator, DownloadManager manager) {
    this.navigator = navigator;
  }

  /**
   * Scheduling only when pollTimer is null keeps a single repeating task no matter how many
   * requests are added.
   */
  final synchronized void addConnection(FetchRequest r) {
    connections.addElement(r);
    if (pollTimer == null) {
      pollTimer = navigator.scheduleTask(this, 0, 2000);
    }
  }

  final synchronized void removeConnection(FetchRequest r) {
    connections.removeElement(r);
    // Only drops the reference; the connection itself is not closed here.
    r.connection = null;
  }

  private void stopTimer() {
    if (pollTimer != null) {
      navigator.cancelTask(pollTimer);
      pollTimer = null;
    }
    // With current reset, the next tick's indexOf returns -1 (unless the vector holds null), so
    // the scan restarts at index 0.
    current = null;
  }

  /**
   * Connections are closed but the requests stay in the vector, so a later startTimer resumes
   * polling them.
   */
  public final synchronized void closeAll() {
    stopTimer();
    for (int i = 0; i < connections.size(); i++) {
      FetchRequest r = (FetchRequest) connections.elementAt(i);
      if (r.connection != null) {
        try {
          r.connection.close();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
      r.connection = null;
    }
  }

  public final synchronized void startTimer() {
    if (!connections.isEmpty() && pollTimer == null) {
      pollTimer = navigator.scheduleTask(this, 0, 2000);
    }
  }

  public final synchronized void tick() {
    try {
      if (connections.isEmpty()) {
        stopTimer();
        return;
      }
      // Check one request per tick, cycling through the list
      int i = connections.indexOf(current) + 1;
      if(i >= connections.size())
        i = 0;
      current = (FetchRequest) connections.elementAt(i);
      if(current == null)
        return;
      long time = System.currentTimeMillis();
      // Age is measured from startTime, so a request whose startTime is still 0 counts as expired
      // on its first check.
      if (time - current.startTime <= 60000) {
        if (current.listener.getStatusText() != null)
          navigator.showStatus(current.listener.getStatusText());
        return;
      }
      try {
        new StringBuffer().append("Close ")
            .append(current.url).toString();
        if (current.connection != null)
          current.connection.close();
        current.connection = null;
      } catch (Throwable t) {
      }
      if (current.listener != null &&
          current.listener.getStatusText() != null)
        navigator.showStatus(new StringBuffer().append("Give up ")
            .append(current.listener.getStatusText()).toString());
    } catch (Throwable t) {
    }
  }

}
