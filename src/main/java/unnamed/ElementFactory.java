package unnamed;

/** This interface generates the page elements */
public interface ElementFactory {
	/**
	 * 
	 * @param params
	 *            the context
	 * 
	 * @return the structure of forms and elements
	 */
	Flow createElement(LayoutContext params);
	
	
}
