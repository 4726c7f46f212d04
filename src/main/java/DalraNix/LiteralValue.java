package DalraNix;

/**
 * A constant: text, a number, a boolean or null.
 */
class LiteralValue extends BooleanValue {
  private final ValueExpression value;

  public LiteralValue(Object value) {
    this.value = new ValueExpression(value);
  }

  @Override
  public ValueExpression getValue() {
    return this.value;
  }
}
