/*
 * Stand-in for the JSR-120 (Wireless Messaging API) TextMessage, which no registry serves. The
 * application sets the text; the stand-in SMS service (org.microemu.cldc.sms.Connection) reads it.
 * Build and test classpath only.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
	void setPayloadText(String data);

	String getPayloadText();
}
