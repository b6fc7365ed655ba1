/*
 * Stand-in for MicroEmulator 2.0.4's javax.microedition.media.Manager (JSR-135), whose
 * createPlayer(String) returns null. It stands before microemu-midp on the classpath and keeps
 * that Manager's public surface and audio behaviour: playTone through PCTone, and the wav/au/mp3
 * and midi streams through MicroEmulator's own players. It adds the stand-in for the phone's
 * camera and video device (StandInPlayer): "capture://video" and "capture://image", http(s) media
 * locators (fetched through Connector) and video/* streams. Build and test classpath only, never a
 * MIDlet jar.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {

	public static final String TONE_DEVICE_LOCATOR = "device://tone";

	private static final PCTone pcTone = new PCTone();

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static String[] getSupportedProtocols(String contentType) {
		return new String[0];
	}

	/**
	 * Camera locators give a capture player; http(s) locators are fetched, and a response other
	 * than 200 throws MediaException. Any other locator throws MediaException.
	 */
	public static Player createPlayer(String locator) throws IOException, MediaException {
		Player player;
		if ("capture://video".equals(locator) || "capture://image".equals(locator)) {
			player = new StandInPlayer(locator.endsWith("video"));
		} else if (locator != null && (locator.startsWith("http://") || locator.startsWith("https://"))) {
			HttpConnection connection = (HttpConnection) Connector.open(locator, Connector.READ, true);
			try {
				if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
					throw new MediaException("Cannot fetch " + locator + ": " + connection.getResponseCode());
				}
				InputStream is = connection.openInputStream();
				try {
					player = new StandInPlayer(readAll(is), connection.getType());
				} finally {
					is.close();
				}
			} finally {
				connection.close();
			}
		} else {
			throw new MediaException("Unsupported locator: " + locator);
		}
		MIDletBridge.addMediaPlayer(player);
		return player;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.startsWith("video/")) {
			Player player = new StandInPlayer(readAll(stream), type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}

	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}
}
