package DalraNix;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

/**
 * Converts the values that the engine hands around.
 */
class ValueConverter {
  private final boolean highPrecision;

  public ValueConverter(boolean highPrecision) {
    this.highPrecision = highPrecision;
  }

  /**
   * Whether numbers keep every digit rather than being written as doubles.
   */
  public boolean isHighPrecision() {
    return this.highPrecision;
  }

  /**
   * The value converted to the java.sql.Types type: DOUBLE, FLOAT and REAL give a Double, INTEGER an
   * Integer, BIGINT a Long, DECIMAL and NUMERIC a BigDecimal (with the scale when it is not -1).
   * Another type, or text that is no number, is an error.
   */
  public Object convert(Object value, int type, int scale) throws ConnectorException {
    if (value == null) {
      return null;
    }
    String text = value.toString().trim();
    try {
      switch (type) {
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
          return Double.valueOf(text);
        case Types.INTEGER:
          return Integer.valueOf(text);
        case Types.BIGINT:
          return Long.valueOf(text);
        case Types.DECIMAL:
        case Types.NUMERIC:
          BigDecimal number = new BigDecimal(text);
          return scale == -1 ? number : number.setScale(scale, RoundingMode.HALF_UP);
        default:
          throw new ConnectorException("Cannot convert to the type " + TypeNames.getName(type) + ".");
      }
    } catch (NumberFormatException ex) {
      throw new ConnectorException("Cannot convert '" + text + "' to the type " + TypeNames.getName(type) + ".");
    }
  }

  /**
   * The value as text, or the default when there is no value.
   */
  public static String asString(Object value, String defaultValue) {
    return value == null ? defaultValue : value.toString();
  }
}
