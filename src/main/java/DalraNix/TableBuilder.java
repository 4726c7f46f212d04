package DalraNix;

import java.sql.JDBCType;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Creates database tables from their column descriptions.
 */
final class TableBuilder {
  private TableBuilder() {
  }

  /**
   * Creates the table with a column for each of its ColumnInfo, typed by its java.sql.Types code.
   * @param ifNotExists When true, an existing table of that name is left as it is.
   */
  public static void create(DbConnection connection, TableInfo table, boolean ifNotExists) throws SQLException {
    StringBuilder sql = new StringBuilder("CREATE TABLE ");
    if (ifNotExists) {
      sql.append("IF NOT EXISTS ");
    }
    sql.append(table.getName()).append(" (");
    ColumnInfo[] columns = table.getColumns();
    for (int i = 0; i < columns.length; i++) {
      if (i > 0) {
        sql.append(", ");
      }
      sql.append(columns[i].getColumnName()).append(' ').append(typeName(columns[i]));
    }
    sql.append(')');
    try (PreparedStatement statement = connection.prepare(sql.toString(), null)) {
      statement.execute();
    }
  }

  /**
   * The SQL type of a column; text and binary types take the column's size.
   */
  private static String typeName(ColumnInfo column) {
    String name = JDBCType.valueOf(column.getDataType()).getName();
    switch (column.getDataType()) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
      case Types.BINARY:
      case Types.VARBINARY:
        return column.getColumnSize() > 0 ? name + "(" + column.getColumnSize() + ")" : name;
      default:
        return name;
    }
  }
}
