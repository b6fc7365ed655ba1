/*
 * Stand-in for the phone's camera and video device, made by the stand-in Manager beside it
 * (MicroEmulator 2.0.4 has no video support). One class serves as Player, VideoControl and
 * RecordControl:
 * - the camera ("capture://video", "capture://image"): the viewfinder is an lcdui Item
 *   (USE_GUI_PRIMITIVE), getSnapshot returns real PNG bytes, and for capture://video the
 *   RecordControl writes a clip into the record stream on commit;
 * - media data (fetched http locators, video streams): plays on a clock, 1000 bytes of data last
 *   one second, and the media time advances while started.
 * Listener events (started, stopped, endOfMedia, closed) are delivered on the player's own
 * thread. Build and test classpath only, never a MIDlet jar.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

final class StandInPlayer implements Player, VideoControl, RecordControl, Runnable {

	/** Bytes of data (or of a recorded clip) per second of media time. */
	private static final int BYTES_PER_SECOND = 1000;

	/** Size of the video frame and of the snapshots. */
	private static final int WIDTH = 160, HEIGHT = 120;

	private final boolean capture;
	private final boolean recordable;
	private final String contentType;
	/** In microseconds; TIME_UNKNOWN for the camera, which has no end. */
	private final long duration;
	private final Vector listeners = new Vector();
	/** Pending events, as pairs of event name and event data. */
	private final Vector events = new Vector();
	private int state = UNREALIZED;
	/** Media time in microseconds when the clock last (re)started or stopped. */
	private long mediaTime = 0;
	private long startedAt;
	private OutputStream recordStream;
	private boolean recording;
	private long recordStart, recorded;
	private int sizeLimit = -1;

	/** The camera; video capture can also record. */
	StandInPlayer(boolean video) {
		capture = true;
		recordable = video;
		contentType = video ? "video/3gpp" : "image/png";
		duration = TIME_UNKNOWN;
		startClock();
	}

	/** Plays the given data of the given content type. */
	StandInPlayer(byte[] data, String type) {
		capture = false;
		recordable = false;
		contentType = type;
		duration = data.length * 1000000L / BYTES_PER_SECOND;
		startClock();
	}

	private void startClock() {
		Thread thread = new Thread(this, "StandInPlayer");
		thread.setDaemon(true);
		thread.start();
	}

	private boolean hasVideo() {
		return capture || contentType == null || !contentType.startsWith("audio/");
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("Player is closed");
		}
	}

	/** The current media time; it stops at the end of the media. */
	private synchronized long clock() {
		if (state != STARTED) {
			return mediaTime;
		}
		long time = mediaTime + (System.currentTimeMillis() - startedAt) * 1000L;
		return duration == TIME_UNKNOWN || time < duration ? time : duration;
	}

	private synchronized void post(String event, Object data) {
		events.addElement(event);
		events.addElement(data);
		notifyAll();
	}

	/** Ends the media when its time is up and delivers the events, until the player is closed. */
	public void run() {
		while (true) {
			String event;
			Object data;
			Vector targets;
			synchronized (this) {
				while (events.isEmpty()) {
					if (state == CLOSED) {
						return;
					}
					long left = 0;
					if (state == STARTED && duration != TIME_UNKNOWN) {
						left = (duration - clock()) / 1000L;
						if (left <= 0) {
							mediaTime = duration;
							state = PREFETCHED;
							post(PlayerListener.END_OF_MEDIA, new Long(duration));
							break;
						}
					}
					try {
						wait(left);
					} catch (InterruptedException e) {
						return;
					}
				}
				event = (String) events.elementAt(0);
				data = events.elementAt(1);
				events.removeElementAt(1);
				events.removeElementAt(0);
				targets = (Vector) listeners.clone();
			}
			for (int i = 0; i < targets.size(); i++) {
				try {
					((PlayerListener) targets.elementAt(i)).playerUpdate(this, event, data);
				} catch (Throwable t) {
				}
			}
		}
	}

	// Player

	public synchronized void realize() throws MediaException {
		checkOpen();
		if (state < REALIZED) {
			state = REALIZED;
		}
	}

	public synchronized void prefetch() throws MediaException {
		realize();
		if (state < PREFETCHED) {
			state = PREFETCHED;
		}
	}

	/** Starting at the end of the media plays it again from the beginning. */
	public synchronized void start() throws MediaException {
		prefetch();
		if (state == STARTED) {
			return;
		}
		if (duration != TIME_UNKNOWN && mediaTime >= duration) {
			mediaTime = 0;
		}
		state = STARTED;
		startedAt = System.currentTimeMillis();
		post(PlayerListener.STARTED, new Long(mediaTime));
	}

	public synchronized void stop() throws MediaException {
		checkOpen();
		if (state != STARTED) {
			return;
		}
		mediaTime = clock();
		state = PREFETCHED;
		post(PlayerListener.STOPPED, new Long(mediaTime));
	}

	public synchronized void deallocate() {
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public synchronized void close() {
		if (state == CLOSED) {
			return;
		}
		stopRecord();
		state = CLOSED;
		post(PlayerListener.CLOSED, null);
	}

	public synchronized long setMediaTime(long now) throws MediaException {
		checkOpen();
		if (now < 0) {
			now = 0;
		}
		if (duration != TIME_UNKNOWN && now > duration) {
			now = duration;
		}
		mediaTime = now;
		startedAt = System.currentTimeMillis();
		notifyAll();
		return now;
	}

	public long getMediaTime() {
		return clock();
	}

	public synchronized int getState() {
		return state;
	}

	public long getDuration() {
		return duration;
	}

	public String getContentType() {
		return contentType;
	}

	/** The media plays once; the application only ever asks for one loop. */
	public void setLoopCount(int count) {
	}

	public synchronized void addPlayerListener(PlayerListener playerListener) {
		if (playerListener != null && !listeners.contains(playerListener)) {
			listeners.addElement(playerListener);
		}
	}

	public synchronized void removePlayerListener(PlayerListener playerListener) {
		listeners.removeElement(playerListener);
	}

	public Control[] getControls() {
		return hasVideo() ? new Control[] { this } : new Control[0];
	}

	/** "VideoControl" for video and the camera, "RecordControl" for video capture. */
	public Control getControl(String controlType) {
		String name = controlType.substring(controlType.lastIndexOf('.') + 1);
		if (name.equals("VideoControl") && hasVideo() || name.equals("RecordControl") && recordable) {
			return this;
		}
		return null;
	}

	// VideoControl

	/** USE_GUI_PRIMITIVE gives an lcdui Item standing for the picture; direct video gives null. */
	public Object initDisplayMode(int mode, Object arg) {
		if (mode == USE_GUI_PRIMITIVE) {
			return new StringItem(capture ? "Camera" : "Video", WIDTH + "x" + HEIGHT);
		}
		return null;
	}

	public void setVisible(boolean visible) {
	}

	/** A PNG picture of the current frame, whatever image type is asked for. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				image.setRGB(x, y, (x * 255 / WIDTH) << 16 | (y * 255 / HEIGHT) << 8 | 0x80);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return png.toByteArray();
	}

	public void setDisplayFullScreen(boolean fullScreenMode) throws MediaException {
	}

	public void setDisplayLocation(int x, int y) {
	}

	public int getDisplayWidth() {
		return WIDTH;
	}

	// RecordControl

	public synchronized void setRecordStream(OutputStream stream) {
		recordStream = stream;
		recorded = 0;
	}

	public synchronized void startRecord() {
		if (!recording) {
			recording = true;
			recordStart = System.currentTimeMillis();
		}
	}

	public synchronized void stopRecord() {
		if (recording) {
			recorded += System.currentTimeMillis() - recordStart;
			recording = false;
		}
	}

	/**
	 * Writes the clip into the record stream: BYTES_PER_SECOND bytes per second recorded, at least
	 * one second, cut at the size limit. The stream must be set again before the next recording.
	 */
	public synchronized void commit() throws IOException {
		stopRecord();
		if (recordStream == null) {
			throw new IllegalStateException("No record stream");
		}
		long size = Math.max(recorded, 1000L) * BYTES_PER_SECOND / 1000L;
		if (sizeLimit > 0 && size > sizeLimit) {
			size = sizeLimit;
		}
		recordStream.write(new byte[(int) size]);
		recordStream.flush();
		recordStream = null;
		recorded = 0;
	}

	public synchronized int setRecordSizeLimit(int size) throws MediaException {
		sizeLimit = size;
		return size;
	}
}
