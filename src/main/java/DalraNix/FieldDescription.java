package DalraNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * Describes a field or a routine parameter: its name, its kind and named attributes such as
 * "other:internalname".
 */
public class FieldDescription {
  private final String name;

  private final int kind;

  private final Map<String, String> attributes = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

  public FieldDescription(String name, int kind) {
    this.name = name;
    this.kind = kind;
  }

  public String getName() {
    return this.name;
  }

  public int getKind() {
    return this.kind;
  }

  public String getAttribute(String name) {
    return this.attributes.get(name);
  }

  public void setAttribute(String name, String value) {
    this.attributes.put(name, value);
  }
}
