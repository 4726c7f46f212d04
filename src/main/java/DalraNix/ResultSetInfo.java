package DalraNix;

/**
 * A registered result set: its id, name, query and the fields of its parameters and columns.
 */
class ResultSetInfo {
  public long id;
  public String resultSet;
  public QueryInfo queryInfo;
  public FieldInfo[] parameterFields;
  public Object[] parameterValues;
  public FieldInfo[] columnFields;

  public ResultSetInfo(long id, String resultSet) {
    this.id = id;
    this.resultSet = resultSet;
  }
}
