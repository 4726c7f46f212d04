package DalraNix;

/**
 * A column of an entity, qualified with the entity or not.
 */
class FieldReference extends FieldValue {
  public FieldReference(EntityReference table, String columnName) {
    super(table, columnName);
  }

  public FieldReference(String columnName) {
    super(null, columnName);
  }
}
