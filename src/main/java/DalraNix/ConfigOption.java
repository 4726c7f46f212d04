package DalraNix;

/**
 * One configuration setting: "Name=Value" sets the option, a bare "Name" queries it.
 */
public class ConfigOption {
  private final String name;
  private final String value;

  public ConfigOption(String setting) {
    int equals = setting.indexOf('=');
    if (equals < 0) {
      name = setting.trim();
      value = null;
    }
    else {
      name = setting.substring(0, equals).trim();
      value = setting.substring(equals + 1);
    }
  }

  public String getName() {
    return name;
  }

  /** The name match ignores case. */
  public boolean nameIs(String optionName) {
    return name.equalsIgnoreCase(optionName);
  }

  public boolean isQuery() {
    return value == null;
  }

  /** The value exactly as given after "=". */
  public String rawValue() {
    return value;
  }

  /** The value without surrounding white space. */
  public String stringValue() {
    return value.trim();
  }

  /** "true" in any case, or "1", is true; anything else is false. */
  public boolean boolValue() {
    String text = stringValue();
    return text.equalsIgnoreCase("true") || text.equals("1");
  }

  public int intValue() {
    return Integer.parseInt(stringValue());
  }
}
