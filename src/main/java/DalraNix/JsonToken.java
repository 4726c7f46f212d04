package DalraNix;

/**
 * A value read from JSON text, known by the name it has in its object (null for an array item or
 * the root).
 */
public class JsonToken {
  public final String name;

  public JsonToken(String name) {
    this.name = name;
  }
}
