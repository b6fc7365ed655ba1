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
	 * Returns whether the message was sent; failures, including a denied permission, are printed
	 * and return false. An opened connection is always closed.
	 */
	public final boolean send() {
		MessageConnection connection = null;
		try {
			connection = (MessageConnection) Connector.open(destination);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setPayloadText(messageText);
			connection.send(message);
			return true;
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
		return false;
	}
}
