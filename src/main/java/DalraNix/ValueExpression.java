package DalraNix;

/**
 * A value: text, a number, a boolean, another object, or null.
 */
class ValueExpression {
  private final Object value;

  public ValueExpression(Object value) {
    this.value = value;
  }

  public boolean toBoolean(boolean defaultValue) {
    if (this.value instanceof Boolean) {
      return (Boolean) this.value;
    }
    return StringUtil.toBoolean(this.value == null ? null : this.value.toString(), defaultValue);
  }
}
