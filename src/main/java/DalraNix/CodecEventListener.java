package DalraNix;

/**
 * Receives the events of the codec components: MIME headers, parts and bodies while a multipart
 * body is parsed, and progress, transfer and error reports.
 */
public interface CodecEventListener {
  void onHeaders(String headers, String charset, String[] fieldNames);

  void onPart(String headers, String charset);

  void onBody(String headers, String charset, String content);

  void onProgress(String destFile, int bytesDownloaded);

  void onError(String message);

  void onTransfer(long bytesTransferred, int percentDone, int direction, boolean[] cancel);
}
