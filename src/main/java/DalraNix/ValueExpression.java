package DalraNix;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;

/**
 * A value and its type: text, a number, a boolean, a date (java.time), another object, or null.
 */
class ValueExpression {
  private final Object value;
  private final ValueType type;

  public ValueExpression(Object value) {
    this.value = value;
    if (value == null) {
      this.type = ValueType.NULL;
    } else if (value instanceof String) {
      this.type = ValueType.STRING;
    } else if (value instanceof Number) {
      this.type = ValueType.NUMBER;
    } else if (value instanceof Boolean) {
      this.type = ValueType.BOOLEAN;
    } else if (value instanceof TemporalAccessor) {
      this.type = ValueType.DATE;
    } else {
      this.type = ValueType.OBJECT;
    }
  }

  public ValueType getType() {
    return this.type;
  }

  /**
   * The value as text, or null for a NULL value. A date is written with the format when one is
   * given, else in ISO form.
   */
  public String getText(String format) {
    if (this.value == null) {
      return null;
    }
    if (this.type == ValueType.DATE && format != null) {
      return DateTimeFormatter.ofPattern(format).format((TemporalAccessor) this.value);
    }
    return this.value.toString();
  }

  /**
   * The value as text for a query. A number is written in plain form: with high precision every
   * digit is kept, otherwise it is written as a double.
   */
  public String formatText(String format, boolean highPrecision) {
    if (this.type == ValueType.NUMBER) {
      BigDecimal number = new BigDecimal(this.value.toString());
      return highPrecision ? number.toPlainString() : StringUtil.formatDouble(number.doubleValue());
    }
    String text = getText(format);
    return text == null ? "" : text;
  }

  public boolean toBoolean(boolean defaultValue) {
    if (this.type == ValueType.BOOLEAN) {
      return (Boolean) this.value;
    }
    return StringUtil.toBoolean(getText(null), defaultValue);
  }
}
