package unnamed;

/** Receives the data of a fetch request */
public interface ResponseHandler {
	/**
	 * handles retrieved data
	 * 
	 * @param fr
	 *            the fetch request
	 * @param data
	 *            the received bytes
	 */
	void handleData( FetchRequest fr, byte[] data);

	int getPriority();

	/**
	 * returns true if response handling is completed
	 * 
	 * @return true if response handling is completed
	 */
	boolean isComplete();

	/**
	 * Text shown on the status line while the request is open (null shows nothing).
	 */
	String getStatusText();
}
