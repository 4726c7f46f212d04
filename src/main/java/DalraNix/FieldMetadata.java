package DalraNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * A field of an entity: its name, its data type (a java.sql.Types code) and the properties the
 * API describes it with (filterable, sf_type, referenceto, isPolymorphic, polymorphicnamepointing,
 * int_dstype...); property names match without regard to case.
 */
class FieldMetadata {
  private final String entityName;
  private final String name;
  private final int dataType;
  private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public FieldMetadata(String entityName, String name, int dataType) {
    this.entityName = entityName;
    this.name = name;
    this.dataType = dataType;
  }

  public String getEntityName() {
    return this.entityName;
  }

  public String getName() {
    return this.name;
  }

  public int getDataType() {
    return this.dataType;
  }

  /**
   * The property's value, or null when it is not set.
   */
  public String getProperty(String name) {
    return this.properties.get(name);
  }

  public FieldMetadata setProperty(String name, String value) {
    this.properties.put(name, value);
    return this;
  }
}
