package DalraNix;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * The schema of a table, known by the table's name, with the table and its columns; and the names
 * SOQL gives entities and fields. With the tooling API, names are mapped to the names the API has
 * for them (the other:internalname property); otherwise they are written as given.
 */
class SchemaInfo {
  private final String name;

  private final TableInfo table;

  /** The schema of a table known only by its name: its columns are not known. */
  public SchemaInfo(String name) {
    this(new TableInfo(name, null));
  }

  public SchemaInfo(TableInfo table) {
    this.name = table.getName();
    this.table = table;
  }

  public String getName() {
    return this.name;
  }

  public TableInfo getTable() {
    return this.table;
  }

  /**
   * The API's name of the table's object.
   */
  public static String getObjectName(boolean useTooling, ConnectionSettings settings, String tableName) throws ConnectorException {
    if (!useTooling || !(settings instanceof ApiConnection)) {
      return tableName;
    }
    EntityInfo info = ConnectionUtil.getEntityInfo((ApiConnection) settings, tableName, false);
    return info == null ? tableName : StringUtil.firstNonEmpty(info.getProperty("other:internalname"), tableName);
  }

  /**
   * The API's name of a column of the object the metadata describes.
   */
  public static String getFieldName(boolean useTooling, ObjectMetadata metadata, String columnName) {
    if (!useTooling || metadata == null) {
      return columnName;
    }
    return getColumnName(true, metadata.findField(columnName, null), columnName);
  }

  /**
   * The API's name of the field, or the name given.
   */
  public static String getColumnName(boolean useTooling, FieldMetadata field, String columnName) {
    if (!useTooling || field == null) {
      return columnName;
    }
    return StringUtil.firstNonEmpty(getOriginalName(field), columnName);
  }

  /**
   * The column as written in a SOQL filter of the entity. A path (Account.Name) is written as it is.
   */
  public static String getQualifiedField(boolean useTooling, ApiConnection connection, String entityName, String columnName) throws ConnectorException {
    if (!useTooling || columnName.contains(".")) {
      return columnName;
    }
    return getFieldName(true, ConnectionUtil.getObjectMetadata(connection, entityName), columnName);
  }

  /**
   * The name the API has for the field, or null.
   */
  public static String getOriginalName(FieldMetadata field) {
    return field.getProperty("other:internalname");
  }

  /**
   * The compound field (such as BillingAddress) the field is a member of, or null.
   */
  public static String getCompoundFieldName(FieldMetadata field) {
    return field.getProperty("compoundfieldname");
  }

  /**
   * The field's attribute, or null when there is no field or no such attribute.
   */
  public static String getAttribute(FieldMetadata field, String name) {
    return field == null ? null : field.getProperty(name);
  }

  /**
   * A time of day as a SOQL time literal: 10:30 gives 10:30:00.000Z.
   */
  public static String formatTime(String text) {
    String time = text.trim();
    if (time.endsWith("Z")) {
      time = time.substring(0, time.length() - 1);
    }
    return DateTimeFormatter.ofPattern("HH:mm:ss.SSS'Z'").format(LocalTime.parse(time));
  }
}
