package DalraNix;

/**
 * A value read from JSON text: the name it has in its object (null for an array item or the
 * root), its JSON text ("" for an object or array) and its kind (JsonDocument's kind numbers).
 */
public class JsonToken {
  public final String name;

  public final String value;

  public final int kind;

  public JsonToken(String name, String value, int kind) {
    this.name = name;
    this.value = value;
    this.kind = kind;
  }
}
