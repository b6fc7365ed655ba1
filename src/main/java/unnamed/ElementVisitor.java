package unnamed;

/**
 * Callback for container elements.
 */
public interface ElementVisitor {

	public void visit(Container element);
}
