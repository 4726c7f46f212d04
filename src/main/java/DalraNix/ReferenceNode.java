package DalraNix;

/**
 * A leaf of a parse tree that names a field or column.
 */
class ReferenceNode extends ParseNode {
  public ReferenceNode(String token) {
    super(token);
  }
}
