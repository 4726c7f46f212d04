/*
 * Keeps tables of parameter rows in memory, each a list of Vector rows, with names matched
 * regardless of case. Only createTable makes a table, named parameters; every other call goes
 * through rows, which throws ConnectorException for a name with no table.
 */
package DalraNix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * In-memory tables of procedure parameter rows kept by a connection.
 */
public class ProcedureParamStore {
  public static final String PARAMETERS = "parameters";

  private final Map<String, List<Vector<?>>> tables = new TreeMap<String, List<Vector<?>>>(String.CASE_INSENSITIVE_ORDER);

  public boolean hasTable(String name) {
    return this.tables.containsKey(name);
  }

  /** Creates the parameters table, empty. */
  public void createTable() {
    // Calling it again replaces the table and drops its rows.
    this.tables.put(PARAMETERS, new ArrayList<Vector<?>>());
  }

  public void clearTable(String name) throws ConnectorException {
    rows(name).clear();
  }

  public void addRow(String name, Vector<?> row) throws ConnectorException {
    rows(name).add(row);
  }

  public List<Vector<?>> getRows(String name) throws ConnectorException {
    // Returns the table's own list, so rows added to it join the table.
    return rows(name);
  }

  private List<Vector<?>> rows(String name) throws ConnectorException {
    List<Vector<?>> rows = this.tables.get(name);
    if (rows == null) {
      throw new ConnectorException("No such table: " + name);
    }
    return rows;
  }
}
