/*
 * Checks a replication status table that lives in an in-memory H2 database. setUp builds the table
 * for a replication from one source connection to one destination through createInstance and
 * createTable. insert writes raw rows through JDBC, and fetch reads them back through fetchRow so
 * the tests can inspect what getStatusField derives from them. The isActive test changes the
 * registry's current table, so tearDown resets it to null before closing the database.
 */
package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ReplicationStatusTableTest {
  private Connection jdbc;
  private StatusTable table;

  @BeforeEach
  void setUp() throws Exception {
    // The in-memory database is named, and the table's createTable in setUp creates the
    // ReplicationStatus table on it.
    jdbc = DriverManager.getConnection("jdbc:h2:mem:status");
    ApiConnection replication = new ApiConnection();
    replication.setProperty("source", "SalesforceConn");
    replication.setProperty("destination", "H2Conn");
    // The source and destination set here are what getStatusField later reports for Source and
    // Destination, and they are also fed into the _id value.
    table = new ReplicationStatusTable().createInstance(replication, new DbConnection(jdbc),
        new TableInfo("ReplicationStatus", null), new ReplicationContext());
    table.createTable();
  }

  @AfterEach
  void tearDown() throws Exception {
    StatusTableRegistry.setCurrent(null);
    // With H2's default settings an in-memory database is dropped when its last connection closes,
    // so the next test's createTable should start on an empty one.
    jdbc.close();
  }

  /**
   * Relies on the order of the created columns: table name, two timestamps (later read as
   * LastModTime and LastRunTime), a fixed status of S, then the info text, which may be null.
   */
  private void insert(String tableName, String info) throws Exception {
    try (PreparedStatement st = jdbc.prepareStatement(
        "INSERT INTO ReplicationStatus VALUES (?, ?, ?, 'S', ?)")) {
      st.setString(1, tableName);
      st.setTimestamp(2, Timestamp.valueOf("2024-01-02 03:04:05"));
      st.setTimestamp(3, Timestamp.valueOf("2024-01-03 00:00:00"));
      st.setString(4, info);
      st.executeUpdate();
    }
  }

  /**
   * Builds a query over the named table with no items; the connection and store arguments are
   * fixed strings.
   */
  private StatusRow fetch(String tableName) throws Exception {
    return table.fetchRow(new SqlQuery(new TableInfo(tableName, null)), "conn", "store");
  }

  @Test
  void createTableMakesTheStatusColumnsThatMatchColumnsRecognises() throws Exception {
    List<ColumnInfo> found = new ArrayList<>();
    // H2 stores unquoted identifiers in upper case, so the metadata lookup must use the upper-case
    // table name.
    try (ResultSet rs = jdbc.getMetaData().getColumns(null, null, "REPLICATIONSTATUS", null)) {
      while (rs.next()) {
        // Only the name, SQL type and size are taken from the metadata; the other ColumnInfo
        // arguments are fixed, and ordinals count from 1.
        found.add(new ColumnInfo(found.size() + 1, "", "", "", "", rs.getString("COLUMN_NAME"), null,
            rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"), -1, -1, false, false, false, true, true,
            false, false, null, null, null));
      }
    }
    ColumnInfo[] columns = found.toArray(new ColumnInfo[0]);
    assertEquals(5, columns.length);
    // The fifth column, which holds the info text, is expected to be 4000 characters wide.
    assertEquals(4000, columns[4].getColumnSize());
    assertTrue(table.matchesColumns(columns));
    // Dropping the last column must make the check fail, so matchesColumns needs the whole set of
    // columns and not only a prefix.
    assertFalse(table.matchesColumns(found.subList(0, 4).toArray(new ColumnInfo[0])));
  }

  @Test
  void fetchRowFindsTheRowOfTheQueryTableOrNull() throws Exception {
    insert("Account", "Done. Records affected: 42");
    insert("Contact", null);
    // Two rows exist, and the lookup must pick the one whose first column equals the query's table
    // name.
    StatusRow row = fetch("Account");
    assertEquals("Account", row.values[0]);
    assertEquals("Done. Records affected: 42", row.values[4]);
    assertNull(fetch("Lead"));
    // The name is a parameter, not SQL text.
    assertNull(fetch("x' OR '1'='1"));
  }

  @Test
  void getStatusFieldGivesEachField() throws Exception {
    insert("Account", "Done. Records affected: 42");
    SqlQuery query = new SqlQuery(new TableInfo("Account", null));
    query.getItems().add(new QueryItem("Id"));
    query.getItems().add(new QueryItem("Name"));
    StatusRow row = table.fetchRow(query, "conn", "store");
    // _id is expected to be built from the table name and both connection properties, so a
    // different destination gives a different id.
    String id = (String) table.getStatusField("_id", row);
    assertEquals(ReplicationUtil.buildUniqueId("Account", "SalesforceConn", "H2Conn"), id);
    assertNotEquals(ReplicationUtil.buildUniqueId("Account", "SalesforceConn", "Other"), id);
    assertEquals("Account", table.getStatusField("ReplicateId", row));
    assertEquals("SalesforceConn", table.getStatusField("Source", row));
    assertEquals("H2Conn", table.getStatusField("Destination", row));
    // The query text is rebuilt as SELECT * over the table, ignoring the two items added above,
    // and the next check shows those items are left in place.
    assertEquals("SELECT * FROM Account", table.getStatusField("Query", row));
    assertEquals(2, query.getItems().size());
    assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), table.getStatusField("LastModTime", row));
    assertEquals(Timestamp.valueOf("2024-01-03 00:00:00"), table.getStatusField("LastRunTime", row));
    assertEquals("S", table.getStatusField("Status", row));
    assertEquals("Done. Records affected: 42", table.getStatusField("Info", row));
    // AffectedRows is the number after the Records affected marker in the info text, here 42, and
    // it is returned as an Integer.
    assertEquals(42, table.getStatusField("AffectedRows", row));
    assertNull(table.getStatusField("Other", row));
  }

  @Test
  void affectedRowsIsZeroWithoutTheMarkerOrInfo() throws Exception {
    // Three ways to get zero: text without the marker, null info, and a marker followed by
    // something that is not a number.
    insert("Account", "Done.");
    insert("Contact", null);
    insert("Lead", "Records affected: many");
    assertEquals(0, table.getStatusField("AffectedRows", fetch("Account")));
    assertEquals(0, table.getStatusField("AffectedRows", fetch("Contact")));
    assertEquals(0, table.getStatusField("AffectedRows", fetch("Lead")));
  }

  @Test
  void anUnknownFieldThrows() throws Exception {
    insert("Account", null);
    StatusRow row = fetch("Account");
    // Other gave null in the previous test, but Rows is rejected with this exact message.
    Exception ex = assertThrows(Exception.class, () -> table.getStatusField("Rows", row));
    assertEquals("Unknown status table field.", ex.getMessage());
  }

  @Test
  void isActiveOnlyWhenTheCurrentTableIsThisKind() {
    // isActive compares the kind of the registry's current table, not the instance. A fresh
    // ReplicationStatusTable counts, but another subclass does not, even though its own isActive
    // returns true.
    StatusTableRegistry.setCurrent(new ReplicationStatusTable());
    assertTrue(table.isActive());
    StatusTableRegistry.setCurrent(new OtherStatusTable());
    assertFalse(table.isActive());
  }

  /**
   * A minimal StatusTable whose only role is to be a different subclass in the registry.
   */
  private static class OtherStatusTable extends StatusTable {
    public boolean isActive() { return true; }
    public boolean matchesColumns(ColumnInfo[] columns) { return false; }
    public StatusTable createInstance(ApiConnection r, DbConnection c, TableInfo t, ReplicationContext x) { return this; }
    public void createTable() { }
    public StatusRow fetchRow(SqlQuery t, String c, String s) { return null; }
    public Object getStatusField(String f, StatusRow r) { return null; }
  }
}
