/*
 * Holds a name fixed at construction and a value that subclasses can reassign.
 */
package DalraNix;

/**
 * A name and its value.
 */
public class NameValuePair {
  private final String name;
  protected String value;

  public NameValuePair(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }
}
