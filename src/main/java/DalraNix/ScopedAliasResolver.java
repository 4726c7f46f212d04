package DalraNix;

/**
 * Resolves fields within the scope of a query's joins: a column of a joined entity is written
 * through its relationship, qualified with the join's alias or table name (Account.Name).
 */
class ScopedAliasResolver extends AliasResolver {
  private final JoinInfo joinInfo;

  public ScopedAliasResolver(JoinInfo joinInfo) {
    this.joinInfo = joinInfo;
  }

  @Override
  public ResolvedField resolve(FieldValue field) {
    String table = StringUtil.firstNonEmpty(field.getTableName(), this.joinInfo.getEntityName());
    for (JoinSpec joinSpec : this.joinInfo.getJoins()) {
      if (StringUtil.areEqual(joinSpec.tableName, table) && !StringUtil.areEqual(table, this.joinInfo.getEntityName())) {
        String scope = StringUtil.firstNonEmpty(joinSpec.alias, joinSpec.tableName);
        return new ResolvedField(table, scope + "." + field.getColumnName(), field.getColumnName());
      }
    }
    return new ResolvedField(table, field.getColumnName(), field.getColumnName());
  }
}
