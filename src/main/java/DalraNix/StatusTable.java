package DalraNix;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A kind of replication status table. The registry's prototype of each kind makes the instances
 * bound to a replication, a database connection and a table.
 */
abstract class StatusTable {
  public abstract boolean isActive();

  public abstract boolean matchesColumns(ColumnInfo[] columns);

  public abstract StatusTable createInstance(ApiConnection replication, DbConnection connection, TableInfo table, ReplicationContext context);

  public abstract void createTable() throws Exception;

  public abstract StatusRow fetchRow(SqlQuery query, String connectionName, String storeName) throws Exception;

  public abstract Object getStatusField(String field, StatusRow row) throws Exception;

  /**
   * True when both hold the same column names, in any order and without regard to case.
   */
  protected static boolean sameColumns(ColumnInfo[] expected, ColumnInfo[] actual) {
    if (expected.length != actual.length) {
      return false;
    }
    for (ColumnInfo column : expected) {
      boolean found = false;
      for (ColumnInfo other : actual) {
        found = found || column.getColumnName().equalsIgnoreCase(other.getColumnName());
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  /**
   * The column names joined by ", ", for a SELECT list.
   */
  protected static String columnList(ColumnInfo[] columns) {
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) {
        result.append(", ");
      }
      result.append(columns[i].getColumnName());
    }
    return result.toString();
  }

  /**
   * Runs the query and gives the values of its first row, or null when it gives no row.
   */
  protected static Object[] querySingleRow(DbConnection connection, String sql, ParameterList parameters) throws SQLException {
    try (PreparedStatement statement = connection.prepare(sql, parameters);
        ResultSet rows = statement.executeQuery()) {
      if (!rows.next()) {
        return null;
      }
      Object[] values = new Object[rows.getMetaData().getColumnCount()];
      for (int i = 0; i < values.length; i++) {
        values[i] = rows.getObject(i + 1);
      }
      return values;
    }
  }
}
