package DalraNix;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT query with its criteria: the entity it reads, the columns it selects, the entities it
 * joins, its WHERE criteria, GROUP BY, ORDER BY and LIMIT.
 */
class Query extends SqlQuery {
  private final EntityReference from;
  private final List<BooleanValue> columns = new ArrayList<BooleanValue>();
  private final List<EntityReference> joins = new ArrayList<EntityReference>();
  private final List<BooleanValue> groupBy = new ArrayList<BooleanValue>();
  private final List<BooleanValue> orderBy = new ArrayList<BooleanValue>();
  private Criteria where;
  private Integer limit;

  public Query(EntityReference from) {
    super(new TableInfo(from.getName(), new ColumnInfo[0]));
    this.from = from;
  }

  public EntityReference getFrom() {
    return this.from;
  }

  public String getTableName() {
    return getTable().getName();
  }

  public List<BooleanValue> getColumns() {
    return this.columns;
  }

  public List<EntityReference> getJoins() {
    return this.joins;
  }

  /**
   * A query that joins other entities reads through relationships.
   */
  public boolean hasRelationships() {
    return !this.joins.isEmpty();
  }

  public Criteria getWhere() {
    return this.where;
  }

  public void setWhere(Criteria where) {
    this.where = where;
  }

  public List<BooleanValue> getGroupBy() {
    return this.groupBy;
  }

  public List<BooleanValue> getOrderBy() {
    return this.orderBy;
  }

  /**
   * The row limit, or null when there is none.
   */
  public Integer getLimit() {
    return this.limit;
  }

  public void setLimit(Integer limit) {
    this.limit = limit;
  }
}
