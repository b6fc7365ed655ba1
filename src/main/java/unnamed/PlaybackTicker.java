package unnamed;

import javax.microedition.media.Player;

final class PlaybackTicker implements Tickable {
	private ScheduledTask animation = null;
	private VideoScreen player;

	PlaybackTicker(VideoScreen player) {
		this.player = player;
		// Ticks once a second from construction until stopTimer.
		animation = player.host.scheduleTask(this, 0, 1000);
	}

	/** cancels timer's job */
	final void stopTimer() {
		player.host.cancelTask(animation);
	}

	/** shows the remaining playback time */
	public final void tick() {
		if (player.paused)
			player.host.showStatus(Strings.msgPaused);
		else {
			// Nothing is shown once the clip has ended or is stopped.
			if (player.player == null || player.player.getState() != Player.STARTED)
				return;
			long currentMedia;
			// A media time or duration of -1 means the time is unknown, so the status is left
			// unchanged.
			if ((currentMedia = player.player.getMediaTime()) == -1 || player.player.getDuration() == -1)
				return;

			// The remaining time is converted from microseconds to whole seconds. 3,725,000,000
			// shows as 01:02:05; hours are not capped at two digits.
			long currentDuration = (player.player.getDuration() - currentMedia) / (1000 * 1000);

			long hours = currentDuration / 3600;
			currentDuration -= hours * 3600;
			long minutes = currentDuration / 60;
			currentDuration -= minutes * 60;
			String hours2 = (hours < 10) ? "0" + hours : hours + "";
			String minutes2 = (minutes < 10) ? "0" + minutes : minutes + "";

			String seconds2 = (currentDuration < 10) ? "0" + currentDuration
					: currentDuration + "";
			player.host.showStatus("Playing " + hours2 + ":" + minutes2 + ":"
					+ seconds2);
		}
	}
}
