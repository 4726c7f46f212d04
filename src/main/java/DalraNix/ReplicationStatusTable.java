/*
 * Keeps one status row per replicated table, with the columns TableName, LastModTime, LastRunTime,
 * Status and Info. createInstance builds an instance holding the API connection, database
 * connection, table and context; createTable and fetchRow rely on those fields, and only
 * createInstance sets them. fetchRow looks a row up by the query's table name. getStatusField maps
 * field names to the row's stored values, or to values derived from the replication connection and
 * the query.
 */
package DalraNix;

import java.sql.Types;

/**
 * Replicator status table.
 */
class ReplicationStatusTable extends StatusTable {
/**
 * True when this kind of status table is the current one.
 */
@Override
public boolean isActive() {
return StatusTableRegistry.getCurrent() instanceof ReplicationStatusTable;
}
@Override
public boolean matchesColumns(ColumnInfo[] columns) {
// The comparison is against the static column list shared by all instances.
return sameColumns(this.columns, columns);
}
@Override
public StatusTable createInstance(ApiConnection replication, DbConnection connection, TableInfo table, ReplicationContext context) {
ReplicationStatusTable result = new ReplicationStatusTable();
result.replication = replication;
result.connection = connection;
result.table = table;
result.context = context;
return result;
}
@Override
public void createTable() throws Exception {
TableBuilder.create(connection, new TableInfo(table.getName(), columns), false);
}
/**
 * Fetches the row of the status table whose TableName matches the table of the query.
 * @param query A query.
 * @param connectionName A connection name.
 * @param storeName A store name.
 */
@Override
public StatusRow fetchRow(SqlQuery query, String connectionName, String storeName) throws Exception {
StatusRow result = null;
// The status table name goes into the SQL text, while the name to look up is bound as @p1; a null
// result from querySingleRow makes fetchRow return null.
String sql = StringUtil.format("SELECT {0} FROM {1} WHERE TableName = @p1", new String[] {
columnList(columns),
this.table.getName()});
ParameterList parameters = new ParameterList();
parameters.add(new QueryParameter("@p1", Types.VARCHAR, query.getTable().getName()));
Object[] results = querySingleRow(connection, sql, parameters);
if (results != null)
{
result = new StatusRow(columns, results);
result.setStatusTable(this);
result.setQuery(query);
}
return result;
}
/**
 * Returns the value of the specified replication status field.
 * @param field The name of a field to return.
 * @param row A replication status row.
 */
@Override
public Object getStatusField(String field, StatusRow row) throws Exception {
Object result = null;
// _id combines the replicate id of the row's query with the source and destination taken from the
// replication connection.
if (field.equals("_id"))
{
// Unique ID
String source = ReplicationUtil.getSource(replication);
String destination = ReplicationUtil.getDestination(replication);
result = ReplicationUtil.buildUniqueId(ReplicationUtil.getReplicateId(row.getQuery()), source, destination);
}
else if (field.equals("ReplicateId"))
{
result = ReplicationUtil.getReplicateId(row.getQuery());
}
else if (field.equals("Source"))
{
result = ReplicationUtil.getSource(replication);
}
else if (field.equals("Destination"))
{
result = ReplicationUtil.getDestination(replication);
}
else if (field.equals("Query"))
{
result = queryText(row.getQuery());
}
else if (field.equals("LastModTime"))
{
// Indexes into values follow the columns array: 0 TableName, 1 LastModTime, 2 LastRunTime, 3
// Status, 4 Info.
result = row.values[1];
}
else if (field.equals("LastRunTime"))
{
result = row.values[2];
}
else if (field.equals("Status"))
{
result = row.values[3];
}
else if (field.equals("Info"))
{
result = row.values[4];
}
else if (field.equals("AffectedRows"))
{
// AffectedRows has no column of its own; it is parsed out of the Info text.
result = parseAffectedRows((String)row.values[4]);
}
else if (field.equals("Other"))
{
result = null;
}
else
{
// Unknown names throw instead of returning null; Other is the only recognized field that yields
// null.
throw new Exception("Unknown status table field.");
}
return result;
}
private static int parseAffectedRows(String info) throws Exception {
int result = 0;
// parse for affected rows
if (info != null)
{
String marker = "Records affected: ";
int index = info.indexOf(marker);
if (index > -1)
{
// For example, Info "Done. Records affected: 42" leaves "42", which gives 42; a null Info or a
// missing marker gives 0, and 0 is also the fallback passed to toInt.
String text = info.substring(index+marker.length());
result = StringUtil.toInt(text, 0);
}
}
return result;
}
private static String queryText(SqlQuery query) throws Exception {
SqlQuery copy;
// Only the copy gets an empty item list, so the text leaves out the selected items and the
// caller's query object keeps its own.
copy = (SqlQuery)query.clone();
copy.setItems(new ItemList<QueryItem>());
return ReplicationUtil.toSqlText(ReplicationUtil.toStatement(copy));
}
/**
 * TableName is a VARCHAR of 250, the two times are TIMESTAMPs, Status is a VARCHAR of length 1,
 * and Info holds up to 4000 characters.
 */
private static ColumnInfo[] columns = 
new ColumnInfo[] { 
new ColumnInfo(1, "", "", "", "", "TableName", null, Types.VARCHAR,250,-1,-1,false,false,false,true,true,false,false,null,null,null)
, new ColumnInfo(2, "", "", "", "", "LastModTime", null, Types.TIMESTAMP,20,-1,-1,false,false,false,true,true,false,false,null,null,null)
, new ColumnInfo(3, "", "", "", "", "LastRunTime", null, Types.TIMESTAMP,20,-1,-1,false,false,false,true,true,false,false,null,null,null)
, new ColumnInfo(4, "", "", "", "", "Status", null, Types.VARCHAR,1,-1,-1,false,false,false,true,true,false,false,null,null,null)
, new ColumnInfo(5, "", "", "", "", "Info", null, Types.VARCHAR,4000,-1,-1,false,false,false,true,true,false,false,null,null,null)
};
private ApiConnection replication;
private DbConnection connection;
private TableInfo table;
private ReplicationContext context;
}
