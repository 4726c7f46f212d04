package DalraNix;

/**
 * The settings of a connection, read by name.
 */
interface ConnectionSettings {
  String getProperty(String name);
}
