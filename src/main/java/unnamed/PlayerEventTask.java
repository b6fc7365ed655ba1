/*
 * Carries one player event so run can handle it later; run closes the handler's player when the
 * event type is "error" and does nothing for any other type.
 */
package unnamed;

import javax.microedition.media.Player;

final class PlayerEventTask implements Runnable
{
  private final VideoScreen handler;
  private final Player player;
  private final String eventType;
  private final Object eventData;

  PlayerEventTask(VideoScreen handler, Player player, String eventType, Object eventData) {
    this.handler = handler;
    this.player = player;
    this.eventType = eventType;
    this.eventData = eventData;
  }

  public final void run() {
    // The reference comparisons never change the result: any string equal to "error" differs from
    // the other three.
    if (eventType != "endOfMedia" && eventType != "closed" && eventType != "started"
        && eventType.equals("error")) {
      handler.closePlayer();
    }
  }
}
