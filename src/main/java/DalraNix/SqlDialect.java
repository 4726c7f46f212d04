package DalraNix;

import java.util.Properties;

/**
 * The identifier quoting of a SQL dialect, found by the dialect's name.
 */
class SqlDialect {
  private final String openQuote;
  private final String closeQuote;
  private Properties options;

  private SqlDialect(String openQuote, String closeQuote) {
    this.openQuote = openQuote;
    this.closeQuote = closeQuote;
  }

  /**
   * The dialect of the name, case ignored: "Sqlite" quotes in square brackets.
   */
  public static SqlDialect forName(String name) throws ConnectorException {
    if ("Sqlite".equalsIgnoreCase(name)) {
      return new SqlDialect("[", "]");
    }
    throw Errors.create("SqlDialect", "The SQL dialect '{0}' is not known.", new Object[] {name});
  }

  /**
   * Takes the options of the expression being formatted.
   */
  public void setOptions(Properties options) {
    this.options = options;
  }

  /**
   * The identifier between the dialect's quotes, a closing quote inside it doubled.
   */
  public String quoteIdentifier(String identifier) {
    return this.openQuote + identifier.replace(this.closeQuote, this.closeQuote + this.closeQuote)
        + this.closeQuote;
  }
}
