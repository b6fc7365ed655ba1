package unnamed;

import java.util.Hashtable;

/**
 * This interface represents the logger
 */
public interface Logger {

	/**
	 * logs the result of an event
	 * 
	 * @param event
	 *            the event name
	 * @param node
	 *            the result node
	 */
	void logNode(String event, Flow node);

	/**
	 * logs an error
	 * 
	 * @param error
	 *            error type
	 * @param entityid
	 *            the entity id
	 * @param params
	 *            current parameters
	 * @param t
	 *            thrown exception
	 */
	void logError(String error, String entityid, Hashtable params, Throwable t);

	/**
	 * logs an event
	 * 
	 * @param event
	 *            the event name
	 * @param kind
	 *            the event kind
	 * @param entityid
	 *            the entity id
	 */
	void logEvent(String event, byte kind, int entityid);
}
