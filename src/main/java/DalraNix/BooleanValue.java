package DalraNix;

/**
 * A value node of an expression; each kind of value extends it.
 */
public abstract class BooleanValue {
  /**
   * The node's value; a node that holds none gives a NULL value.
   */
  public ValueExpression getValue() {
    return new ValueExpression(null);
  }
}
