package DalraNix;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Helpers for a replication: its source and destination (the connection's Source and Destination
 * properties), the ids of its queries and their SQL text.
 */
final class ReplicationUtil {
  private ReplicationUtil() {
  }

  public static String getSource(ApiConnection replication) {
    return replication.getProperty("Source");
  }

  public static String getDestination(ApiConnection replication) {
    return replication.getProperty("Destination");
  }

  /**
   * The replicate id of a query: the name of the table it replicates.
   */
  public static String getReplicateId(SqlQuery query) {
    return query.getTable().getName();
  }

  /**
   * An id that is the same for the same replicate id, source and destination and differs otherwise.
   */
  public static String buildUniqueId(String replicateId, String source, String destination) {
    String key = replicateId + "\n" + source + "\n" + destination;
    return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
  }

  public static QueryStatement toStatement(SqlQuery query) {
    return new QueryStatement(query);
  }

  /**
   * The statement's SELECT text: its items, or * when it has none, FROM its table.
   */
  public static String toSqlText(QueryStatement statement) {
    SqlQuery query = statement.getQuery();
    StringBuilder sql = new StringBuilder("SELECT ");
    if (query.getItems().isEmpty()) {
      sql.append('*');
    }
    for (int i = 0; i < query.getItems().size(); i++) {
      if (i > 0) {
        sql.append(", ");
      }
      sql.append(query.getItems().get(i).getName());
    }
    return sql.append(" FROM ").append(query.getTable().getName()).toString();
  }
}
