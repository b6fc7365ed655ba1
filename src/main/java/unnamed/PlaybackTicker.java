package unnamed;

import javax.microedition.media.Player;

final class PlaybackTicker implements Tickable {
	private ScheduledTask animation = null;
	private VideoScreen screen;

	PlaybackTicker(VideoScreen screen) {
		this.screen = screen;
		// Ticks once a second from construction until stopTimer.
		animation = screen.host.scheduleTask(this, 0, 1000);
	}

	/** cancels timer's job */
	final void stopTimer() {
		screen.host.cancelTask(animation);
	}

	/** shows the remaining playback time */
	public final void tick() {
		if (screen.paused)
			screen.host.showStatus(Strings.msgPaused);
		else {
			// Nothing is shown once the clip has ended or is stopped.
			if (screen.player == null || screen.player.getState() != Player.STARTED)
				return;
			long mediaTime;
			// A media time or duration of -1 means the time is unknown, so the status is left
			// unchanged.
			if ((mediaTime = screen.player.getMediaTime()) == -1 || screen.player.getDuration() == -1)
				return;

			// The remaining time is converted from microseconds to whole seconds. 3,725,000,000
			// shows as 01:02:05; hours are not capped at two digits.
			long remainingSeconds = (screen.player.getDuration() - mediaTime) / (1000 * 1000);

			long hours = remainingSeconds / 3600;
			remainingSeconds -= hours * 3600;
			long minutes = remainingSeconds / 60;
			remainingSeconds -= minutes * 60;
			String hoursText = (hours < 10) ? "0" + hours : hours + "";
			String minutesText = (minutes < 10) ? "0" + minutes : minutes + "";

			String secondsText = (remainingSeconds < 10) ? "0" + remainingSeconds
					: remainingSeconds + "";
			screen.host.showStatus("Playing " + hoursText + ":" + minutesText + ":"
					+ secondsText);
		}
	}
}
