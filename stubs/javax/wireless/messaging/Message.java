/*
 * Stand-in for the JSR-120 (Wireless Messaging API) Message type, which no registry serves. An
 * empty marker: the application calls none of its members. Build and test classpath only.
 */
package javax.wireless.messaging;

public interface Message {
}
