/*
 * Mutable attribute record for one element; only the name is set by construction, size starts at
 * 5.
 */
package unnamed;

final class ElementStyle {
	String name;
	int kind;
	int x, y, width;
	String label, href;
	String action, method;
	String value;
	int size = 5;
	int maxLength;
	String hint;
	String src;
	String caption;
	String url;
	int selectedIndex;
	int columns;
	int selected = 0;

	ElementStyle(String name) {
		this.name = name;
	}
}
