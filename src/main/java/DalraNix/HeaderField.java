package DalraNix;

/**
 * One header field of a header block.
 */
public class HeaderField {
  private final String name;
  private String value;

  public HeaderField(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
