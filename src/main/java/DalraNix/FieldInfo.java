/*
 * Holds one result set field's description in public, mutable fields that the constructor fills in
 * a single call, taking its parameters in the same order as the fields.
 */
package DalraNix;

/**
 * The definition of a result set field.
 */
class FieldInfo {
  public String catalog;
  public String table;
  public String originalTable;
  public String name;
  public String originalName;
  public int connectionId;
  public int flags;
  public int type;
  public int length;
  public int decimals;

  /**
   * Each value is stored as given with no checks, so null strings and any int values, negative
   * included, are kept unchanged.
   */
  public FieldInfo(String catalog, String table, String originalTable, String name,
      String originalName, int connectionId, int flags, int type, int length, int decimals) {
    this.catalog = catalog;
    this.table = table;
    this.originalTable = originalTable;
    this.name = name;
    this.originalName = originalName;
    this.connectionId = connectionId;
    this.flags = flags;
    this.type = type;
    this.length = length;
    this.decimals = decimals;
  }
}
