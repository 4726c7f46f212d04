package DalraNix;

/**
 * Settings of a connection, read by name.
 */
public interface ConnectionSettings {
  String getProperty(String name);
}
