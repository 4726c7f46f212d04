package DalraNix;

/**
 * Helpers that read and set connection state.
 */
public class ConnectionUtil {
  /** Sets a property on the connection info; a null value removes it. */
  public static void setProperty(ConnectionInfo info, String name, String value) {
    if (value == null) {
      info.remove(name);
    } else {
      info.put(name, value);
    }
  }

  /**
   * The value of the named column (its default value), found without regard to case; null when
   * there is no such column, which is an error when the column is required.
   */
  public static BooleanValue findField(ColumnInfo[] columns, String name, boolean required) throws ConnectorException {
    for (ColumnInfo column : columns) {
      if (column.getColumnName().equalsIgnoreCase(name)) {
        return new LiteralValue(column.getDefaultValue());
      }
    }
    if (required) {
      throw Errors.create("SchemaException", "The column '{0}' does not exist.", new Object[] { name });
    }
    return null;
  }

  /** The HTTP options of the request's connection: its connection info (empty without one). */
  public static ConnectionInfo getHttpOptions(RequestParams params) {
    Object connection = params.getObject("connection");
    return connection instanceof ApiConnection ? ((ApiConnection) connection).getConnectionInfo() : new ConnectionInfo();
  }
}
