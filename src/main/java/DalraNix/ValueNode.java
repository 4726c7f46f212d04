package DalraNix;

/**
 * A leaf of a parse tree that holds a literal value.
 */
class ValueNode extends ParseNode {
  public ValueNode(String token) {
    super(token);
  }
}
