package DalraNix;

/**
 * A leaf of a parse tree that stands for a query parameter.
 */
class ParameterNode extends ParseNode {
  public ParameterNode(String token) {
    super(token);
  }
}
