package DalraNix;

/**
 * The schema of an EDI element: its name, its description and, for a composite, the schema of each
 * component in order.
 */
public class SchemaNode {
  private final String name;
  private final String description;
  private final SchemaNode[] children;

  public SchemaNode(String name, String description, SchemaNode... children) {
    this.name = name;
    this.description = description;
    this.children = children;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Returns true when the element has components.
   */
  public boolean isComposite() {
    return children.length > 0;
  }

  public int getChildCount() {
    return children.length;
  }

  /**
   * Returns the schema of the component at index, or null past the last one.
   */
  public SchemaNode getChild(int index) {
    return index < children.length ? children[index] : null;
  }
}
