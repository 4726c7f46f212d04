package DalraNix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers over a connection: the entity metadata registered on it, filter values, its properties,
 * HTTP options and columns.
 */
final class ConnectionUtil {
  private ConnectionUtil() {
  }

  /**
   * The definition registered on the connection under the name, matched without regard to case,
   * or null.
   */
  private static EntityDefinition findEntity(ProviderConnection connection, String name) {
    if (name == null) {
      return null;
    }
    EntityHandle handle = connection.getEntityMap().get(name);
    if (handle == null) {
      for (Map.Entry<String, EntityHandle> entry : connection.getEntityMap().entrySet()) {
        if (name.equalsIgnoreCase(entry.getKey())) {
          handle = entry.getValue();
          break;
        }
      }
    }
    return handle == null ? null : handle.getDefinition();
  }

  /**
   * The entity's definition with its properties. An entity that is not registered gives null,
   * or an error when it is required.
   */
  public static EntityInfo getEntityInfo(ApiConnection connection, String name, boolean required) throws ConnectorException {
    EntityDefinition entity = findEntity(connection, name);
    if (entity instanceof EntityInfo) {
      return (EntityInfo) entity;
    }
    if (required) {
      throw new ConnectorException(StringUtil.format("No metadata is registered for the table '{0}'.", name));
    }
    return null;
  }

  /**
   * The entity's definition with its fields; an entity without one is an error.
   */
  public static ObjectMetadata getObjectMetadata(ApiConnection connection, String name) throws ConnectorException {
    EntityDefinition entity = findEntity(connection, name);
    if (!(entity instanceof ObjectMetadata)) {
      throw new ConnectorException(StringUtil.format("No metadata is registered for the table '{0}'.", name));
    }
    return (ObjectMetadata) entity;
  }

  /**
   * Takes a comparison of a field with a constant or a list of constants under the operator apart:
   * the field's name goes to field (the field's attribute when the metadata has it), the value or
   * values to values. Gives false when the comparison is not of that form.
   */
  public static boolean extractFilterValues(ComparisonCriteria comparison, FieldFilterInfo field, FieldFilterInfo values, ObjectMetadata metadata, Operator operator, String attribute) {
    if (comparison.getOperator() != operator) {
      return false;
    }
    BooleanValue fieldSide = comparison.getLeft() instanceof FieldValue ? comparison.getLeft() : comparison.getRight();
    BooleanValue valueSide = fieldSide == comparison.getLeft() ? comparison.getRight() : comparison.getLeft();
    if (!(fieldSide instanceof FieldValue)) {
      return false;
    }
    String name = ((FieldValue) fieldSide).getColumnName();
    FieldMetadata fm = metadata == null ? null : metadata.findField(name, null);
    if (fm != null && !StringUtil.isNullOrEmpty(fm.getProperty(attribute))) {
      name = fm.getProperty(attribute);
    }
    if (valueSide instanceof ValueList) {
      List<String> list = new ArrayList<String>();
      for (BooleanValue item : ((ValueList) valueSide).getValues()) {
        if (!(item instanceof LiteralValue)) {
          return false;
        }
        list.add(item.getValue().getText(null));
      }
      values.setValues(list);
    } else if (valueSide instanceof LiteralValue) {
      values.setValue(valueSide.getValue().getText(null));
    } else {
      return false;
    }
    field.setName(name);
    return true;
  }

  /** Sets a property on the connection info; a null value removes it. */
  public static void setProperty(ConnectionInfo info, String name, String value) {
    if (value == null) {
      info.remove(name);
    } else {
      info.put(name, value);
    }
  }

  /**
   * The value of the named column (its default value), found without regard to case; null when
   * there is no such column, which is an error when the column is required.
   */
  public static BooleanValue findField(ColumnInfo[] columns, String name, boolean required) throws ConnectorException {
    for (ColumnInfo column : columns) {
      if (column.getColumnName().equalsIgnoreCase(name)) {
        return new LiteralValue(column.getDefaultValue());
      }
    }
    if (required) {
      throw Errors.create("SchemaException", "The column '{0}' does not exist.", new Object[] { name });
    }
    return null;
  }

  /** The HTTP options of the request's connection: its connection info (empty without one). */
  public static ConnectionInfo getHttpOptions(RequestParams params) {
    Object connection = params.getObject("connection");
    return connection instanceof ApiConnection ? ((ApiConnection) connection).getConnectionInfo() : new ConnectionInfo();
  }
}
