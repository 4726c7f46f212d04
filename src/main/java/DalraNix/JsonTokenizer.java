package DalraNix;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Gives the values of JSON text one by one, in document order (an object or array before its
 * children), as read by JsonDocument. Malformed text is CodecException 604.
 */
public class JsonTokenizer {
  private final JsonDocument document = new JsonDocument(null, null);

  // paths of the values still to give, the next on top
  private final Deque<String> pending = new ArrayDeque<String>();

  private final Deque<String> names = new ArrayDeque<String>();

  public JsonTokenizer(String json) {
    this.document.setReadMode(true);
    this.document.setText(json);
    this.document.parse();
    this.pending.push("/json");
    this.names.push("");
  }

  /** The next value, or null after the last. */
  public JsonToken nextToken() {
    if (this.pending.isEmpty()) {
      return null;
    }
    String path = this.pending.pop();
    String name = this.names.pop();
    this.document.selectPath(path);
    JsonToken token = new JsonToken(name.isEmpty() ? null : name);
    java.util.Vector<String> childNames = this.document.getChildNames();
    for (int i = childNames.size(); i >= 1; i--) {
      this.pending.push(path + "/[" + i + "]");
      this.names.push(childNames.get(i - 1) == null ? "" : childNames.get(i - 1));
    }
    return token;
  }
}
