package DalraNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * An entity definition with its fields, found by name without regard to case.
 */
class ObjectMetadata extends EntityInfo {
  private final Map<String, FieldMetadata> fields = new TreeMap<String, FieldMetadata>(String.CASE_INSENSITIVE_ORDER);

  public ObjectMetadata(String name) {
    super(name);
  }

  public void addField(FieldMetadata field) {
    this.fields.put(field.getName(), field);
  }

  /**
   * The field of that name; an unknown name is an error.
   */
  public FieldMetadata getField(String name) throws ConnectorException {
    FieldMetadata field = findField(name, null);
    if (field == null) {
      throw new ConnectorException(StringUtil.format("The column '{0}' was not found in '{1}'.", name, getName()));
    }
    return field;
  }

  /**
   * The field of that name, or the default when there is none.
   */
  public FieldMetadata findField(String name, FieldMetadata defaultField) {
    FieldMetadata field = name == null ? null : this.fields.get(name);
    return field == null ? defaultField : field;
  }
}
