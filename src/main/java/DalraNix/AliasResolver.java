package DalraNix;

/**
 * Resolves a field of a query to its entity and the column SOQL names. The query's field already
 * points at its entity, so the column is written as it is.
 */
class AliasResolver {
  public ResolvedField resolve(FieldValue field) {
    return new ResolvedField(field.getTableName(), field.getColumnName(), field.getColumnName());
  }
}
