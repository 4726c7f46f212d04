package DalraNix;

/**
 * A node that groups its child nodes under its token (an operator or a call).
 */
class CompositeNode extends ParseNode {
  public CompositeNode(String token) {
    super(token);
  }
}
