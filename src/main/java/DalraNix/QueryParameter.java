package DalraNix;

/**
 * A named query parameter with its java.sql.Types code and value.
 */
class QueryParameter {
  private final String name;
  private final int dataType;
  private final Object value;

  public QueryParameter(String name, int dataType, Object value) {
    this.name = name;
    this.dataType = dataType;
    this.value = value;
  }

  public String getName() {
    return this.name;
  }

  public int getDataType() {
    return this.dataType;
  }

  public Object getValue() {
    return this.value;
  }
}
