package DalraNix;

/**
 * Receives the log and part events of MIME processing. It is the codec components' event
 * listener under other names: each CodecEventListener event reaches its match here, in order.
 */
public interface MimeListener extends CodecEventListener {
  void onLog(String logData);

  void onPartHeaders(String mimeSection, String headers, String[] parsedHeaders);

  void onPartHeaderText(String partIndexPath, String mimeHeader);

  void onPartHeaderField(String partIndexPath, String headerName, String headerValue);

  void onPartEncoding(String partIndexPath, int partEncoding);

  /** Setting cancel[0] to true asks the processing to stop. */
  void onProgress(long currentPosition, int mimeParseMode, int logLevel, boolean[] cancel);

  default void onHeaders(String headers, String charset, String[] fieldNames) {
    onPartHeaders(headers, charset, fieldNames);
  }

  default void onPart(String headers, String charset) {
    onPartHeaderText(headers, charset);
  }

  default void onBody(String headers, String charset, String content) {
    onPartHeaderField(headers, charset, content);
  }

  default void onProgress(String destFile, int bytesDownloaded) {
    onPartEncoding(destFile, bytesDownloaded);
  }

  default void onError(String message) {
    onLog(message);
  }

  default void onTransfer(long bytesTransferred, int percentDone, int direction, boolean[] cancel) {
    onProgress(bytesTransferred, percentDone, direction, cancel);
  }
}
