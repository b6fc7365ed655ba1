package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
Sends an SMS message using Wireless Messaging API.
*/
public final class SmsSender {
	
	private String destination, messageText;
	
	public SmsSender(String destination, String messageText) {
		this.destination = destination;
		this.messageText = messageText;
	}
	
	/**
	 * Failures, including a denied permission, are only printed, and callers get no result. An
	 * opened connection is always closed.
	 */
	public final void send() {
		String address = destination;
		
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(address);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setPayloadText(messageText);
			connection.send(message);
		} catch (SecurityException ex) {
			System.err.println(ex.toString());
		} catch (Throwable ex) {
			System.err.println(ex.toString());
		} finally {
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (IOException ex) {
				System.err.println(ex.toString());
			}
		}
	}
}
