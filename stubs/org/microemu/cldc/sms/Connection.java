/*
 * Stand-in for the phone's SMS service. MicroEmulator's Connector looks up the class
 * org.microemu.cldc.<scheme>.Connection by name, so Connector.open("sms:...") reaches this class.
 * Nothing is sent anywhere: each message is recorded as a line "destination<TAB>text", appended to
 * the file named by the system property sms.outbox when it is set, or printed to stdout otherwise.
 * The destination is the name given to Connector.open. Build and test classpath only.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private String destination;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection connection = new Connection();
		connection.destination = name;
		return connection;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message msg) throws IOException {
		String line = destination + "\t" + ((TextMessage) msg).getPayloadText();
		String outbox = System.getProperty("sms.outbox");
		if (outbox == null) {
			System.out.println(line);
			return;
		}
		synchronized (Connection.class) {
			Writer writer = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
			try {
				writer.write(line + "\n");
			} finally {
				writer.close();
			}
		}
	}

	public void close() throws IOException {
	}

	/** The text message that newMessage hands out. */
	private static final class Text implements TextMessage {
		private String text;

		public void setPayloadText(String data) {
			text = data;
		}

		public String getPayloadText() {
			return text;
		}
	}
}
