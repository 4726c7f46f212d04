/*
 * Keeps result-set records by numeric id: register builds a ResultSetInfo with one generic field
 * per query parameter and per query column, stores it under a fresh id, and get and unregister
 * look it up or drop it by that id.
 */
package DalraNix;

import java.util.Hashtable;

final class ResultSetRegistry {
  private int lastId;
  private Hashtable<Long, ResultSetInfo> registry = null;

  public ResultSetRegistry() {
    this.lastId = 0;
    this.registry = new Hashtable<Long, ResultSetInfo>();
  }

  public ResultSetInfo register(int connId, String resultSet, QueryInfo queryInfo)
      throws Exception {
    final long id = this.generateId();

    ResultSetInfo info = new ResultSetInfo(id, resultSet);
    info.queryInfo = queryInfo;

    info.parameterFields = new FieldInfo[queryInfo.getParameters().length];
    for (int i = 0; i < info.parameterFields.length; i++) {
      info.parameterFields[i] = new FieldInfo("", "", "",
          queryInfo.getParameters()[i].getName(), "", connId, 0,
          253, 128, 0);
    }
    info.parameterValues = new Object[info.parameterFields.length];

    info.columnFields = new FieldInfo[queryInfo.getColumns().length];
    for (int i = 0; i < info.columnFields.length; i++) {
      info.columnFields[i] = new FieldInfo("",
          queryInfo.getColumns()[i].getTableName(),
          queryInfo.getColumns()[i].getTableName(),
          queryInfo.getColumns()[i].getColumnName(),
          queryInfo.getColumns()[i].getColumnName(), connId, 0, 253, 0, 0);
    }

    // The long id is boxed to Long, matching the boxed keys used by get and unregister; an id
    // reused after wraparound replaces the older entry.
    this.registry.put(info.id, info);

    return info;
  }

  public void unregister(long resultSetId) {
    if (this.registry.containsKey(resultSetId)) {
      this.registry.remove(resultSetId);
    }
  }

  public ResultSetInfo get(long resultSetId) {
    return this.registry.get(resultSetId);
  }

  private long generateId() {
    final int maxId = 999999;

    // Ids run 1, 2, ... 999999, then 0, then 1 again, since lastId starts at 0 and is raised
    // before it is returned.
    if (this.lastId >= maxId) {
      this.lastId = 0;
    } else {
      this.lastId++;
    }

    return this.lastId;
  }
}
