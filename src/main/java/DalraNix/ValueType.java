package DalraNix;

/**
 * The types of values.
 */
public enum ValueType {
  NULL,
  STRING,
  NUMBER,
  BOOLEAN,
  DATE,
  OBJECT;

  /**
   * The type of a value that is not set yet.
   */
  public static ValueType defaultType() {
    return NULL;
  }
}
