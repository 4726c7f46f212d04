package DalraNix;

/**
 * The schema of an EDI segment, found by its segment id: its description and the schema of each
 * element in order, held as its children.
 */
public class EdiTag extends SchemaNode {
  public EdiTag(String name, String description, SchemaNode... elements) {
    super(name, description, elements);
  }
}
