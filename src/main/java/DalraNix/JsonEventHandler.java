package DalraNix;

/**
 * Receives the events of a JsonParser. Each object member and each array item is an element: an
 * array's items take the array's name, and the top-level value is named "json". A scalar is
 * reported through endElementValue before its endElement (null as the text "null"), and a syntax
 * problem through reportError.
 */
public interface JsonEventHandler {
  void startElement(String name);

  void endElementValue(String value);

  void endElement(String nodeName);

  /**
   * Reports a problem in the JSON text.
   * @param level The nesting depth where it was found.
   * @param value The message.
   */
  void reportError(int level, String value);

  /**
   * Receives text between values that carries no data, such as a comment. JsonParser passes none,
   * as its reader skips white space and comments itself.
   */
  void ignoreText(String text);

  /**
   * Called at the end of each parse call, when the text given so far has been reported.
   */
  void flushPending();

  /**
   * Returns the handler to its first state.
   */
  void resetAll();
}
