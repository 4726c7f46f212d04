package DalraNix;

import java.util.Map;

/**
 * The schema of a simple EDI element: its minimum length, whether it may be null, and its code
 * list, which maps each code to its description.
 */
public class SchemaElement extends SchemaNode {
  private final int minLength;
  private final boolean nullable;
  private final Map<String, String> codes;

  public SchemaElement(String name, String description, int minLength, boolean nullable, Map<String, String> codes) {
    super(name, description);
    this.minLength = minLength;
    this.nullable = nullable;
    this.codes = codes;
  }

  /**
   * Returns the description of a code, or null when the code list doesn't hold it.
   * @param code A code value.
   */
  public String lookupCode(String code) {
    return codes == null || code == null ? null : codes.get(code);
  }

  public boolean isNullable() {
    return nullable;
  }

  public int getMinLength() {
    return minLength;
  }
}
