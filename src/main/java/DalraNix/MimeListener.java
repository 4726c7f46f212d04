package DalraNix;

/**
 * Receives the log and part events of MIME processing.
 */
public interface MimeListener {
  void onLog(String logData);

  void onPartHeaders(String mimeSection, String headers, String[] parsedHeaders);

  void onPartHeaderText(String partIndexPath, String mimeHeader);

  void onPartHeaderField(String partIndexPath, String headerName, String headerValue);

  void onPartEncoding(String partIndexPath, int partEncoding);

  /** Setting cancel[0] to true asks the processing to stop. */
  void onProgress(long currentPosition, int mimeParseMode, int logLevel, boolean[] cancel);
}
