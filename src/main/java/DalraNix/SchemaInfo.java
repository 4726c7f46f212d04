package DalraNix;

/**
 * The schema of a table, known by the table's name.
 */
class SchemaInfo {
  private final String name;

  public SchemaInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
