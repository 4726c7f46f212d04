package DalraNix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A JSON document that is either written (begin, add and end calls, then toJsonString) or read
 * (setReadMode(true), setText, parse, then selectPath and the getters). Value kinds: 0 an object,
 * 1 an array, 2 a string, 3 a number, 4 a boolean, 5 null, 6 JSON text. The writer quotes kind 2,
 * writes null for kind 5 and puts every other kind in as it is. Reading is done by jackson-core's
 * streaming parser.
 */
public class JsonDocument {
  // An unknown escape is let through, as the text of a string is handed on with its escapes.
  // JsonParser reads with this factory too.
  static final JsonFactory FACTORY = JsonFactory.builder()
      .enable(JsonReadFeature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER).build();
  private static final String ROOT_NAME = "json";

  private final StringBuilder out = new StringBuilder();
  // where the text not flushed yet starts
  private int flushed;
  // a value was written at the current level, so the next one needs a comma
  private boolean needComma;
  private boolean afterKey;

  private boolean readMode;
  private boolean showComplexText;
  private String text;
  private Element root;
  private Element selected;

  /**
   * The owner and configuration that callers pass are not used.
   */
  public JsonDocument(Object owner, Object config) {
  }

  public void beginObject() {
    beforeValue();
    this.out.append('{');
    this.needComma = false;
  }

  public void endObject() {
    this.out.append('}');
    this.needComma = true;
  }

  public void beginArray() {
    beforeValue();
    this.out.append('[');
    this.needComma = false;
  }

  public void endArray() {
    this.out.append(']');
    this.needComma = true;
  }

  public void addKey(String name) {
    beforeValue();
    this.out.append(quote(name)).append(':');
    this.afterKey = true;
  }

  public void addField(String name, String value, int kind) {
    addKey(name);
    addValue(value, kind);
  }

  public void addValue(String value, int kind) {
    beforeValue();
    this.out.append(kind == 2 ? quote(value) : kind == 5 ? "null" : value);
    this.needComma = true;
  }

  public void addJson(String json) {
    addValue(json, 6);
  }

  public String toJsonString() {
    return this.out.toString();
  }

  /**
   * The writer names of EdiX12Writer. startDocument begins a new document; the others are the
   * calls above under other names.
   */
  public void startDocument() {
    this.out.setLength(0);
    this.flushed = 0;
    this.needComma = false;
    this.afterKey = false;
  }

  public void startObject() {
    beginObject();
  }

  public void startArray() {
    beginArray();
  }

  public void writeName(String name) {
    addKey(name);
  }

  public void writeProperty(String name, String value, int kind) {
    addField(name, value, kind);
  }

  /**
   * Returns the text written since the last flush. With clear, that text is dropped, so that
   * toJsonString no longer holds it.
   */
  public String flush(boolean clear) {
    String result = this.out.substring(this.flushed);
    if (clear) {
      this.out.setLength(0);
    }
    this.flushed = this.out.length();
    return result;
  }

  private void beforeValue() {
    if (this.afterKey) {
      this.afterKey = false;
    } else if (this.needComma) {
      this.out.append(',');
    }
  }

  private static String quote(String value) {
    return '"' + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + '"';
  }

  /**
   * Takes "Name=value". ShowXTextForComplexElement=true makes getValue give an object's or an
   * array's JSON text; without it they give "". Other names are ignored.
   */
  public void setOption(String option) {
    int eq = option.indexOf('=');
    if (eq > 0 && option.substring(0, eq).trim().equalsIgnoreCase("ShowXTextForComplexElement")) {
      this.showComplexText = Boolean.parseBoolean(option.substring(eq + 1).trim());
    }
  }

  public void setReadMode(boolean readMode) {
    this.readMode = readMode;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * Reads the text set into elements and selects the root. Malformed JSON is CodecException
   * 604.
   */
  public void parse() {
    if (!this.readMode) {
      throw new CodecException(604, "The JSON document is not in read mode.");
    }
    try (JsonParser parser = FACTORY.createParser(this.text)) {
      if (parser.nextToken() == null) {
        throw new CodecException(604, "The JSON text holds no value.");
      }
      this.root = read(parser);
      this.selected = this.root;
    } catch (IOException ex) {
      throw new CodecException(ex, 604, "Malformed JSON: " + CodecException.messageOf(ex));
    }
  }

  // reads the value at the parser's current token, children included
  private Element read(JsonParser parser) throws IOException {
    JsonToken token = parser.currentToken();
    Element element = new Element(kindOf(token), (int) parser.currentTokenLocation().getCharOffset());
    if (token == JsonToken.START_OBJECT) {
      while (parser.nextToken() == JsonToken.FIELD_NAME) {
        element.names.add(parser.currentName());
        parser.nextToken();
        element.children.add(read(parser));
      }
    } else if (token == JsonToken.START_ARRAY) {
      while (parser.nextToken() != JsonToken.END_ARRAY) {
        element.names.add(null);
        element.children.add(read(parser));
      }
    } else {
      parser.finishToken();
    }
    element.end = (int) parser.currentLocation().getCharOffset();
    return element;
  }

  private static int kindOf(JsonToken token) {
    switch (token) {
      case START_OBJECT:
        return 0;
      case START_ARRAY:
        return 1;
      case VALUE_STRING:
        return 2;
      case VALUE_NUMBER_INT:
      case VALUE_NUMBER_FLOAT:
        return 3;
      case VALUE_TRUE:
      case VALUE_FALSE:
        return 4;
      case VALUE_NULL:
        return 5;
      default:
        return 6;
    }
  }

  public boolean hasPath(String path) {
    return find(path) != null;
  }

  /**
   * Paths start at the root, named json: "/json/value" is a field, "/json/value/[2]" the second
   * child (1-based) and "/" the root itself.
   */
  public void selectPath(String path) {
    Element element = find(path);
    if (element == null) {
      throw new CodecException(604, "The JSON path " + path + " does not exist.");
    }
    this.selected = element;
  }

  private Element find(String path) {
    String[] parts = path.split("/");
    if (this.root == null || parts.length > 1 && !parts[1].equals(ROOT_NAME)) {
      return null;
    }
    Element element = this.root;
    for (int i = 2; i < parts.length && element != null; i++) {
      String part = parts[i];
      int index = part.startsWith("[") && part.endsWith("]")
          ? CodecUtil.parseInt(part.substring(1, part.length() - 1)) - 1
          : element.names.indexOf(part);
      element = index >= 0 && index < element.children.size() ? element.children.get(index) : null;
    }
    return element;
  }

  /**
   * The selected element's JSON text as written: a string keeps its quotes and escapes.
   */
  public String getValue() {
    boolean complex = this.selected.kind == 0 || this.selected.kind == 1;
    return complex && !this.showComplexText ? "" : this.selected.text(this.text);
  }

  public int getValueType() {
    return this.selected.kind;
  }

  /**
   * The JSON text of each child of the selected element.
   */
  public Vector<String> getChildren() {
    Vector<String> result = new Vector<>();
    for (Element child : this.selected.children) {
      result.add(child.text(this.text));
    }
    return result;
  }

  /**
   * The names of the selected element's children: an object's field names, null for an array's
   * items.
   */
  public Vector<String> getChildNames() {
    return new Vector<>(this.selected.names);
  }

  private static final class Element {
    private final int kind;
    private final int start;
    private int end;
    private final List<String> names = new ArrayList<>();
    private final List<Element> children = new ArrayList<>();

    private Element(int kind, int start) {
      this.kind = kind;
      this.start = start;
    }

    private String text(String source) {
      // a number at the end of the text is read up to the whitespace after it
      return source.substring(this.start, this.end).trim();
    }
  }
}
