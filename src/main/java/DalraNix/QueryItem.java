package DalraNix;

/**
 * One item of a query's SELECT list.
 */
class QueryItem {
  private final String name;

  public QueryItem(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
