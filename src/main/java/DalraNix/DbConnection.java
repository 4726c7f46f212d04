package DalraNix;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC connection whose SQL names its parameters (@p1, @p2...). Each name outside a quoted
 * literal or identifier becomes a JDBC parameter bound to the value of that name.
 */
class DbConnection {
  private final Connection connection;

  public DbConnection(Connection connection) {
    this.connection = connection;
  }

  /**
   * Prepares the SQL with its named parameters bound; a name without a value is an error.
   */
  public PreparedStatement prepare(String sql, ParameterList parameters) throws SQLException {
    StringBuilder text = new StringBuilder();
    List<QueryParameter> bound = new ArrayList<QueryParameter>();
    char quote = 0;
    int i = 0;
    while (i < sql.length()) {
      char c = sql.charAt(i);
      if (quote != 0) {
        quote = c == quote ? 0 : quote;
      } else if (c == '\'' || c == '"') {
        quote = c;
      } else if (c == '@') {
        int end = i + 1;
        while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
          end++;
        }
        String name = sql.substring(i, end);
        QueryParameter parameter = parameters == null ? null : parameters.get(name);
        if (parameter == null) {
          throw new SQLException("No value is given for the parameter " + name + ".");
        }
        bound.add(parameter);
        text.append('?');
        i = end;
        continue;
      }
      text.append(c);
      i++;
    }
    PreparedStatement statement = this.connection.prepareStatement(text.toString());
    try {
      for (int p = 0; p < bound.size(); p++) {
        QueryParameter parameter = bound.get(p);
        if (parameter.getValue() == null) {
          statement.setNull(p + 1, parameter.getDataType());
        } else {
          statement.setObject(p + 1, parameter.getValue(), parameter.getDataType());
        }
      }
    } catch (SQLException ex) {
      statement.close();
      throw ex;
    }
    return statement;
  }
}
