package DalraNix;

/**
 * Helpers that read and set connection state.
 */
public class ConnectionUtil {
  /** Sets a property on the connection info; a null value removes it. */
  public static void setProperty(ConnectionInfo info, String name, String value) {
    if (value == null) {
      info.remove(name);
    } else {
      info.put(name, value);
    }
  }
}
