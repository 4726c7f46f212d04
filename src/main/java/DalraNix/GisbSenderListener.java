/*
 * Callbacks that GisbSender passes connection, error, header, certificate, transfer and named-data
 * events to, when the listener given to its constructor implements this interface.
 */
package DalraNix;

public interface GisbSenderListener extends BaseListener {
    void onConnected(int statusCode, String description);
    void onStatus(String header, int statusCode, String description);

    void onDisconnected(int statusCode, String description);
    void onConfirm(String text, boolean[] accept);
    void onError(int statusCode, String description);
    void onHeader(String headerName, String headerValue);

    //extended events
    void onValues(String readText, String anArgument, String anArgument2, String anArgument3, String anArgument4, boolean bln);

    void onRequestLine(String httpRequest, int startLine, String line);

    void onMessage(int direction, String bytesProcessed, String percentDone);

    void onHeaderInfo(String headerName, String headerValue, String mimeSegment, String charset, String authName, String authValue);

    void onNotice(String source, String text);

    void onStartTransfer(int status);
    /**
     * GisbSender forwards each onTransfer call unchanged, raw bytes included.
     */
    void onTransfer(int direction, long bytesProcessed, int percentDone, byte[] text);

    void onEndTransfer(int status);
}
