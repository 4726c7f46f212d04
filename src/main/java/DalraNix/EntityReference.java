package DalraNix;

/**
 * An entity (table) that a query names, with its alias; or a nested query read as a table.
 */
class EntityReference {
  private final String name;
  private final String alias;
  private final Query nestedQuery;

  public EntityReference(String name, String alias) {
    this.name = name;
    this.alias = alias;
    this.nestedQuery = null;
  }

  /**
   * A nested query read as a table under the alias.
   */
  public EntityReference(Query nestedQuery, String alias) {
    this.name = alias;
    this.alias = alias;
    this.nestedQuery = nestedQuery;
  }

  public String getName() {
    return this.name;
  }

  public String getAlias() {
    return this.alias;
  }

  public boolean isNestedQuery() {
    return this.nestedQuery != null;
  }
}
