package DalraNix;

/**
 * One header field of a header block: a name and a value that folded lines extend.
 */
public class HeaderField extends NameValuePair {
  public HeaderField(String name, String value) {
    super(name, value);
  }

  public void setValue(String value) {
    this.value = value;
  }
}
