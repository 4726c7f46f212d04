package DalraNix;

/**
 * A constant: text, a number, a boolean, a date (java.time) or null.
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

  public String getStringValue() {
    return this.value.getText(null);
  }
}
