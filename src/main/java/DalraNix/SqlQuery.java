package DalraNix;

/**
 * A SELECT query: the table it reads and the items it selects. A clone shares the item list
 * until it is given its own.
 */
class SqlQuery implements Cloneable {
  private final TableInfo table;
  private ItemList<QueryItem> items = new ItemList<QueryItem>();

  public SqlQuery(TableInfo table) {
    this.table = table;
  }

  public TableInfo getTable() {
    return this.table;
  }

  public ItemList<QueryItem> getItems() {
    return this.items;
  }

  public void setItems(ItemList<QueryItem> items) {
    this.items = items;
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
}
