/*
 * Supplies the literal text "*" as the value of COUNT(*)'s argument.
 */
package DalraNix;

/**
 * The * of COUNT(*).
 */
class WildcardValue extends BooleanValue {
  @Override
  public ValueExpression getValue() {
    return new ValueExpression("*");
  }
}
