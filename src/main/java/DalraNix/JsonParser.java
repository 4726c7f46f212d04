package DalraNix;

import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.async.ByteArrayFeeder;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads JSON text given in pieces and reports it to a JsonEventHandler as elements (see
 * JsonEventHandler). It reads with the non-blocking parser of JsonDocument's jackson-core reader,
 * which keeps its state across parse calls, so a value may be split over several calls. A syntax
 * problem is reported through reportError; the parser then takes no more text.
 */
public class JsonParser {
  private static final String ROOT_NAME = "json";

  private final JsonEventHandler handler;
  private final com.fasterxml.jackson.core.JsonParser reader;
  // the name of each open object or array; an array's items are reported under its name
  private final Deque<String> names = new ArrayDeque<>();
  private final Deque<Boolean> inArray = new ArrayDeque<>();
  private String fieldName;

  /**
   * The configuration that callers pass is not used.
   */
  public JsonParser(JsonEventHandler handler, Object config) {
    this.handler = handler;
    try {
      this.reader = JsonDocument.FACTORY.createNonBlockingByteArrayParser();
    } catch (IOException ex) {
      throw new CodecException(ex);
    }
  }

  /**
   * Strict syntax (the default) takes standard JSON only; without it, single quotes, unquoted names
   * and any escaped character are read too.
   */
  @SuppressWarnings("deprecation")
  public void setStrictSyntax(boolean value) {
    this.reader.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_SINGLE_QUOTES, !value);
    this.reader.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, !value);
    this.reader.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, !value);
  }

  @SuppressWarnings("deprecation")
  public void setAllowComments(boolean value) {
    this.reader.configure(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_COMMENTS, value);
  }

  /**
   * Reads the next piece of text and reports each element it completes or starts.
   */
  public void parse(String data) {
    byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
    try {
      ((ByteArrayFeeder) this.reader.getNonBlockingInputFeeder()).feedInput(bytes, 0, bytes.length);
      JsonToken token;
      while ((token = this.reader.nextToken()) != null && token != JsonToken.NOT_AVAILABLE) {
        if (token == JsonToken.FIELD_NAME) {
          this.fieldName = this.reader.currentName();
        } else if (token == JsonToken.END_OBJECT || token == JsonToken.END_ARRAY) {
          String name = this.names.pop();
          if (!this.inArray.pop()) {
            this.handler.endElement(name);
          }
        } else {
          String name = this.names.isEmpty() ? ROOT_NAME : this.inArray.peek() ? this.names.peek() : this.fieldName;
          if (token == JsonToken.START_OBJECT || token == JsonToken.START_ARRAY) {
            boolean array = token == JsonToken.START_ARRAY;
            if (!array) {
              this.handler.startElement(name);
            }
            this.names.push(name);
            this.inArray.push(array);
          } else {
            this.handler.startElement(name);
            this.handler.endElementValue(this.reader.getText());
            this.handler.endElement(name);
          }
        }
      }
    } catch (IOException ex) {
      this.handler.reportError(this.names.size(), CodecException.messageOf(ex));
    }
    this.handler.flushPending();
  }
}
