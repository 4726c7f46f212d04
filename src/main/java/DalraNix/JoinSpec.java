package DalraNix;

/**
 * One join of a query written in SOQL: the entities on its two sides, the entity the SOQL query
 * reads (the target), and the name its columns are qualified with (the alias, or the table name).
 */
class JoinSpec {
  public String leftEntity;
  public String rightEntity;
  public String targetEntity;
  public String tableName;
  public String alias;
  private final JoinType joinType;
  private final boolean required;
  private final boolean inUse;

  public JoinSpec(String leftEntity, String rightEntity, String targetEntity, String tableName, String alias, JoinType joinType, boolean required, boolean inUse) {
    this.leftEntity = leftEntity;
    this.rightEntity = rightEntity;
    this.targetEntity = targetEntity;
    this.tableName = tableName;
    this.alias = alias;
    this.joinType = joinType;
    this.required = required;
    this.inUse = inUse;
  }

  public boolean isAliased() {
    return !StringUtil.isNullOrEmpty(this.alias);
  }

  public JoinType getJoinType() {
    return this.joinType;
  }

  public boolean isRequired() {
    return this.required;
  }

  /**
   * Whether the query uses the join, so its criteria must be honoured.
   */
  public boolean isInUse() {
    return this.inUse;
  }
}
