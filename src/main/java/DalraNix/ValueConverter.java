package DalraNix;

/**
 * Converts the values that the engine hands around.
 */
class ValueConverter {
  /**
   * The value as text, or the default when there is no value.
   */
  public static String asString(Object value, String defaultValue) {
    return value == null ? defaultValue : value.toString();
  }
}
