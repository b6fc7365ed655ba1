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

	int getStatusCode();

	/**
	 * returns true if response handling is completed
	 * 
	 * @return true if response handling is completed
	 */
	boolean isComplete();

	/**
	 * Content type of the data passed to handleData.
	 */
	String getContentType();
}
