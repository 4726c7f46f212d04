package DalraNix;

/**
 * The schema of an EDI segment, found by its segment id: its description and the schema of each
 * element in order.
 */
public class EdiTag {
  private final String name;
  private final String description;
  private final SchemaNode[] elements;

  public EdiTag(String name, String description, SchemaNode... elements) {
    this.name = name;
    this.description = description;
    this.elements = elements;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public int getElementCount() {
    return elements.length;
  }

  /**
   * Returns the schema of the element at index, or null past the last one.
   */
  public SchemaNode getElement(int index) {
    return index < elements.length ? elements[index] : null;
  }
}
