/*
 * Stand-in for the JSR-120 (Wireless Messaging API) MessageConnection, which no registry serves.
 * Only the members the application calls; close() comes from javax.microedition.io.Connection.
 * Build and test classpath only.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
