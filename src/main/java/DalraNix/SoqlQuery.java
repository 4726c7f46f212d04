package DalraNix;

/**
 * A query written in SOQL; it also has HAVING criteria.
 */
class SoqlQuery extends Query implements QueryNode {
  private Criteria having;

  public SoqlQuery(EntityReference from) {
    super(from);
  }

  public Criteria getHaving() {
    return this.having;
  }

  public void setHaving(Criteria having) {
    this.having = having;
  }
}
