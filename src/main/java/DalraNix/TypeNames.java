package DalraNix;

import java.sql.JDBCType;

/**
 * Names of java.sql.Types codes.
 */
final class TypeNames {
  private TypeNames() {
  }

  /**
   * The JDBC name of the type (VARCHAR, DOUBLE...), or the code as text when it is unknown.
   */
  public static String getName(int type) {
    try {
      return JDBCType.valueOf(type).getName();
    } catch (IllegalArgumentException ex) {
      return String.valueOf(type);
    }
  }
}
