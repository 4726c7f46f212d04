/*
 * Builds a multipart/form-data request that carries EDI data, optionally PGP-signed, encrypted or
 * both, and checks the receipt that comes back. Both post and the PostToFile option go through
 * preparePost, which checks the parties, loads the payload and calls buildRequestBody. That method
 * adds the form fields, lets addInputDataPart run the PGP steps on the data, and keeps the encoded
 * body in postData. The response headers and body are stored in headers and receiptData, which
 * parseReceipt later checks for a PGP signature and an "ok" request status. HTTP and MIME events
 * are logged as logOptions allows and forwarded to the listener given to the constructor.
 */
package DalraNix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class GisbSender extends HttpComponent implements VariableResolver, MimeListener {

  /* --------------------------------------- */
  /* Public Properties */
  /* --------------------------------------- */
  public EdiPayload ediData = new EdiPayload();

  public String dataFrom = "";
  public String dataTo = "";
  /**
   * Only the value "1.4" changes behaviour: it drops the version and receipt form fields, forces a
   * single combined call when both signing and encryption are on, and passes false as the first
   * PGP argument. Any other string is sent as the version field.
   */
  public String version = "1.6";
  /**
   * A non-empty value adds the receipt form fields, and together with a non-empty receiptSecurity
   * it makes parseReceipt reject an unsigned receipt.
   */
  public String receiptTo = "";
  public String receiptType = "gisb-acknowledgement-receipt";
  /**
   * Sent as receipt-security-selection only when receiptTo is set and version is not "1.4". An
   * empty string lets parseReceipt accept an unsigned receipt.
   */
  public String receiptSecurity = "signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5";
  public String receiptReport = "";

  /**
   * Set only by parseReceipt, and only when the receipt headers name both multipart/signed and
   * pgp-signature.
   */
  public String signatureContentType = "";
  /**
   * Holds the response body after post, or the payload after the header separator of a receipt
   * file. parseReceipt rewrites it so that it starts with the header text.
   */
  public byte[] receiptData = EMPTY_BYTES;

  public boolean signOutgoing = false;
  public boolean encryptOutgoing = false;
  /**
   * Filled from the receipt's trans-id parameter by parseReceipt, and handed to the log writer
   * through resolveVariable as the TransactionId variable.
   */
  public String transactionId = "";
  /**
   * Any value other than "ok", compared case-insensitively, makes parseReceipt throw code 662. An
   * empty value also throws.
   */
  public String requestStatus = "";

  /* ----------------------------------------------------- */
  /* Logging */
  /* ----------------------------------------------------- */
  protected LogWriter logger = null;

  /**
   * These tokens are matched as substrings of logOptions. "all" turns every one of them on.
   */
  private static String optionAll = "all";
  private static String optionStatus = "status";
  private static String optionErrors = "errors";
  private static String optionRequest = "request";
  private static String optionPayload = "payload";
  private static String optionReceipt = "receipt";
  /**
   * Comma list of tokens, lowercased when set through the LogOptions option.
   */
  private String logOptions = optionStatus + "," + optionErrors;

  /**
   * Raw response header text. parseReceipt searches it for multipart/signed and may rewrite its
   * Content-Type field.
   */
  public String headers = "";
  private boolean dontQuoteBoundary = false;
  private boolean allowBlankLineBeforeHeaders = false;
  private boolean dontFoldHeaders = false;
  /**
   * When true, response bytes are not logged as they stream in. onEndTransfer writes the status
   * line, headers and body in one piece instead.
   */
  private boolean extractResponse = false;

  /**
   * NameValuePair entries that buildRequestBody adds as form fields after the input-data part.
   */
  private Vector extraFields = new Vector();
  /**
   * Parallel to headerValues: the name at index i pairs with the value at the same index.
   * applyRequestHeaders applies only four names from these lists.
   */
  private Vector headerNames = new Vector();
  private Vector headerValues = new Vector();
  public String logLevel = "";
  protected String errorText = "";

  private PgpCryptoProcessor mimeHelper = null;

  private String contentType = "";

  /**
   * When true, parseReceipt moves a Content-Type line found at the top of the receipt payload into
   * headers.
   */
  private boolean contentTypeInReceiptPayload = false;
  /**
   * With both signing and encryption on, true makes one combined PGP call instead of signing and
   * then encrypting.
   */
  private boolean pgpCombineSignAndEncrypt = false;
  /**
   * Decides whether PostToFile writes the HTTP headers into the file or only stores them in
   * messageHeaders.
   */
  private boolean includeHeaders = true;
  /**
   * Filled by postToFile when includeHeaders is false, and readable only through the
   * MessageHeaders query.
   */
  private String messageHeaders = "";

  /* ------------------------------------------------------- */
  /* Listeners and buffers */
  /* ------------------------------------------------------- */
  private GisbSenderListener eventListener;
  private MimeListener secondaryListener;
  /**
   * Each append to these two copies is skipped while they are null.
   */
  private ByteArrayBuilder requestLog = null;
  private ByteArrayBuilder responseLog = null;
  /**
   * Recreated on each buildRequestBody call and used only as staging before fields become MIME
   * parts.
   */
  private Vector formFieldNames = null;
  private Vector formFieldValues = null;
  /**
   * Encoded multipart body from the last build. postToFile writes it, and preparePost hands it to
   * the base request.
   */
  protected byte[] postData;

  /**
   * @param listener receives the HTTP and MIME events if it implements the matching interfaces
   * @param config passed on to the PGP processor
   */
  public GisbSender(Object listener, Object config) {
    super(listener, config);

    // A listener may implement either interface, both or neither. Without one, the matching
    // forwarders below do nothing.
    if (listener instanceof GisbSenderListener)
      this.eventListener = (GisbSenderListener) listener;

    if (listener instanceof MimeListener)
      this.secondaryListener = (MimeListener) listener;

    // The processor gets this component as its first argument. addInputDataPart and parseReceipt
    // pass payloads through it via setData, getData and setContentType.
    mimeHelper = new PgpCryptoProcessor(this, config);
    setHttpVersion("1.1");
    setUserAgent("IPWorks EDI GISBSender Component - www.vendor.example");
    logger = new LogWriter(this);
    // The name carries a %Timestamp% variable. TransactionId is the only variable this class
    // resolves itself, in resolveVariable.
    logger.setFilename("%Timestamp%-sent");
  }

  /* -------------------------------------------------------- */
  /* Miscellaneous functions (gets, sets, etc.) */
  /* -------------------------------------------------------- */
  @Override
  public void reset() throws CodecException {
    // Restores the defaults set at construction, except that the payload format is set to X12.
    // Configuration options such as dontQuoteBoundary, contentType, includeHeaders and the PGP
    // processor settings keep their values.
    super.resetClient();

    ediData = new EdiPayload();
    ediData.setFormat("X12");
    dataFrom = "";
    dataTo = "";
    version = "1.6";
    receiptTo = "";
    receiptSecurity = "signed-receipt-protocol=optional, pgp-signature; signed-receipt-micalg=optional, sha1, md5";
    receiptType = "gisb-acknowledgement-receipt";
    receiptReport = "";
    receiptData = new byte[0];
    signatureContentType = "";
    headers = "";
    signOutgoing = false;
    encryptOutgoing = false;
    transactionId = "";
    logLevel = "";
    logOptions = optionStatus + "," + optionErrors;
    extraFields.clear();
    headerNames.clear();
    headerValues.clear();
  }

  @Override
  protected String configure(ConfigOption option) throws CodecException {

    // Each known option returns its current value when queried, or applies the new value and
    // returns an empty string. A name matched by no branch goes to the base class.
    if (option.nameIs("DontQuoteBoundary")) {
      if (option.isQuery()) {
        // Concatenating a boolean gives lowercase "true" or "false", unlike the capitalised answer
        // of IncludeHeaders below.
        return "" + dontQuoteBoundary;
      }
      else {
        dontQuoteBoundary = option.boolValue();
        mimeHelper.setDontQuoteBoundary(dontQuoteBoundary);
      }
    }
    else if (option.nameIs("AllowBlankLineBeforeHeaders")) {
      if (option.isQuery()) {
        return "" + allowBlankLineBeforeHeaders;
      }
      else {
        allowBlankLineBeforeHeaders = option.boolValue();
        mimeHelper.setEncodeTransfer(allowBlankLineBeforeHeaders);
      }
    }
    else if (option.nameIs("DontFoldHeaders")) {
      if (option.isQuery()) {
        return "" + dontFoldHeaders;
      }
      else {
        dontFoldHeaders = option.boolValue();
      }
    }
    else if (option.nameIs("ExtractResponse")) {
      if (option.isQuery()) {
        return "" + extractResponse;
      }
      else {
        extractResponse = option.boolValue();
      }
    }
    else if (option.nameIs("ContentType")) {
      if (option.isQuery()) {
        return contentType;
      }
      else {
        // An empty value lets addInputDataPart choose the type from the payload format.
        contentType = option.stringValue();
      }
    }
    else if (option.nameIs("EncryptHeaders")) {
      if (option.isQuery()) {
        return "" + mimeHelper.isIncludeHeaders();
      }
      else {
        mimeHelper.setIncludeHeaders(option.boolValue());
      }
    }
    else if (option.nameIs("AuthScheme")) {
      if (option.isQuery()) {
        return "" + getAuthScheme();
      }
      else {
        setAuthScheme(option.intValue());
      }
    }
    else if (option.nameIs("Password")) {
      if (option.isQuery()) {
        return getPassword();
      }
      else {
        setPassword(option.rawValue());
      }
    }
    else if (option.nameIs("User")) {
      if (option.isQuery()) {
        return getUser();
      }
      else {
        setUser(option.rawValue());
      }
    }
    else if (option.nameIs("LogFilename")) {
      if (option.isQuery()) {
        return getLogFilename();
      }
      else {
        setLogFilename(option.rawValue());
      }
    }
    else if (option.nameIs("ContentTypeInReceiptPayload")) {
      if (option.isQuery()) {
        return "" + contentTypeInReceiptPayload;
      }
      else {
        contentTypeInReceiptPayload = option.boolValue();
      }
    }
    else if (option.nameIs("SignHeaders")) {
      if (option.isQuery()) {
        return "" + mimeHelper.isSignHeaders();
      }
      else {
        mimeHelper.setSignHeaders(option.boolValue());
      }
    }
    else if (option.nameIs("VerifyHeaders")) {
      if (option.isQuery()) {
        return "" + mimeHelper.isDetachedHeaderVerify();
      }
      else {
        mimeHelper.setDetachedHeaderVerify(option.boolValue());
      }
    }
    else if (option.nameIs("PGPProvider")) {
      if (option.isQuery()) {
        return getPgpProvider();
      }
      else {
        setPgpProvider(option.stringValue());
      }
    }
    else if (option.nameIs("PGPProviderType")) {
      if (option.isQuery()) {
        return "" + mimeHelper.getProviderMode();
      }
      else {
        mimeHelper.setProviderMode(option.intValue());
      }
    }
    else if (option.nameIs("PGPCombineSignAndEncrypt")) {
      if (option.isQuery()) {
        return "" + pgpCombineSignAndEncrypt;
      }
      else {
        pgpCombineSignAndEncrypt = option.boolValue();
      }
    }
    else if (option.nameIs("ValidatePGPParams")) {
      if (option.isQuery()) {
        return "" + mimeHelper.isUseCompression();
      }
      else {
        mimeHelper.setUseCompression(option.boolValue());
      }
    }
    else if (option.nameIs("LogLevel")) {
      if (option.isQuery()) {
        return "" + getLogLevel();
      }
      else {
        setLogLevel(option.intValue());
      }
    }
    else if (option.nameIs("AllowOldPacketType")) {
      if (option.isQuery()) {
        return "" + mimeHelper.isClearText();
      }
      else {
        mimeHelper.setClearText(option.boolValue());
      }
    }
    else if (option.nameIs("ForceV3Signature")) {
      if (option.isQuery()) {
        return "" + mimeHelper.isAsciiArmor();
      }
      else {
        mimeHelper.setAsciiArmor(option.boolValue());
      }
    }
    else if (option.nameIs("PostToFile")) {
      // PostToFile is an action: setting it builds the request and writes it to the given path,
      // and a query always returns "".
      if (option.isQuery()) {
        return "";
      }
      else {
        postToFile(option.stringValue());
      }
    }
    else if (option.nameIs("LogOptions")) {
      if (option.isQuery()) {
        return getLogOptions();
      }
      else {
        // Lowercased because shouldLog matches against the lowercase option tokens.
        setLogOptions(option.stringValue().toLowerCase());
      }
    }
    else if (option.nameIs("IncludeHeaders")) {
      if (option.isQuery()) {
        // Answers "True" or "False" with a capital letter.
        return includeHeaders ? "True" : "False";
      }
      else {
        includeHeaders = option.boolValue();
      }
    }
    else if (option.nameIs("MessageHeaders") && option.isQuery()) {
      return messageHeaders;
    }
    else if (option.nameIs("ProcessReceiptFile")) {
      // Also an action. The file must be read before parsing, because parseReceipt works on the
      // headers and receiptData that readReceiptFile fills, and errors from either step reach the
      // caller.
      if (option.isQuery()) {
        return "";
      }
      else {
        readReceiptFile(option.stringValue());
        parseReceipt();
      }
    }
    else if (option.nameIs("IncludeMIMEHeadersForPayload")) {
      if (option.isQuery()) {
        return "" + mimeHelper.isIncludeSignedHeader();
      }
      else {
        mimeHelper.setIncludeSignedHeader(option.boolValue());
      }
    }

    else {
      return super.configure(option);
    }
    return "";
  }

  public String getLogOptions() {
    return logOptions;
  }

  public void setLogOptions(String logOptions) {
    this.logOptions = logOptions;
  }

  /**
   * A plain substring test. With the default "status,errors", shouldLog("payload") is false, while
   * any list containing "all" makes every call true.
   */
  protected boolean shouldLog(String option) {
    return (logOptions.indexOf(optionAll) != -1 ||
            logOptions.indexOf(option) != -1);
  }

  public String getDataFrom() {
    return dataFrom;
  }

  public void setDataFrom(String dataFrom) {
    this.dataFrom = dataFrom;
  }

  public String getDataTo() {
    return dataTo;
  }

  public void setDataTo(String dataTo) {
    this.dataTo = dataTo;
  }

  public String getPgpProvider() {
    return mimeHelper.getProviderClassName();
  }

  public void setPgpProvider(String pgpProvider) throws CodecException {
    mimeHelper.loadProvider(pgpProvider);
  }

  /**
   * @param version The version to set.
   */
  public void setVersion(String version) {
    this.version = version;
  }

  /**
   * @param encryptOutgoing The encryptOutgoing to set.
   */
  public void setEncryptOutgoing(boolean encryptOutgoing) {
    this.encryptOutgoing = encryptOutgoing;
  }

  /**
   * @param signOutgoing The signOutgoing to set.
   */
  public void setSignOutgoing(boolean signOutgoing) {
    this.signOutgoing = signOutgoing;
  }

  /**
   * Returns the log folder.
   */
  public String getLogFolder() {
    return logger.getFolder();
  }

  /**
   * Sets the log folder.
   * @param logFolder
   */
  public void setLogFolder(String logFolder) throws CodecException {
    logger.setFolder(logFolder);
  }

  /**
   * @param receiptSecurity The receiptSecurity to set.
   */
  public void setReceiptSecurity(String receiptSecurity) {
    this.receiptSecurity = receiptSecurity;
  }

  /**
   * @param receiptTo The receiptTo to set.
   */
  public void setReceiptTo(String receiptTo) {
    this.receiptTo = receiptTo;
  }

  /**
   * @param receiptType The receiptType to set.
   */
  public void setReceiptType(String receiptType) {
    this.receiptType = receiptType;
  }

  public void setLogLevelText(String logLevel) {
    this.logLevel = logLevel;
  }

  public String getLogFilename() {
    return logger.getFilename();
  }

  public void setLogFilename(String logName) {
    logger.setFilename(logName);
  }

  @Override
  public int getLogLevel() {
    return mimeHelper.getCompressionLevel();
  }

  @Override
  public void setLogLevel(int newLogLevel) {
    mimeHelper.setCompressionLevel(newLogLevel);
  }

  public void setKeyData(byte[] publicKeyData) {
    mimeHelper.setSigningKey(publicKeyData);
  }

  public void setCertificateData(byte[] privateKeyData) {
    mimeHelper.setSecretKey(privateKeyData);
  }

  /* -------------------------------------------------------- */
  /* Pass-through events */
  /* -------------------------------------------------------- */
  @Override
  public void onConnected(int statusCode, String description) {
    // Forwarders like this one do nothing when the constructor's listener does not implement
    // GisbSenderListener.
    if (eventListener != null)
      eventListener.onConnected(statusCode, description);
  }

  @Override
  public void onDisconnected(int statusCode, String description) {
    if (eventListener != null)
      eventListener.onDisconnected(statusCode, description);
  }

  @Override
  public void onError(int statusCode, String description) {
    if (eventListener != null)
      eventListener.onError(statusCode, description);
  }

  /**
   * @param headerName
   * @param headerValue
   */
  @Override
  public void onHeader(String headerName, String headerValue) {
    if (eventListener != null)
      eventListener.onHeader(headerName, headerValue);
  }

  /**
   * @param message
   */
  @Override
  public void onStatusMessage(String message) {
    if (eventListener != null)
      eventListener.onStatusMessage(message);
  }

  @Override
  public void onCertificateCheck(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
    // The accept array is passed on as the same object, so whatever the listener stores in it is
    // seen by the caller.
    if (eventListener != null)
      eventListener.onCertificateCheck(certificate, subject, issuer, status, accept);
  }

  /* -------------------------------------------------------- */
  /* Processing Events */
  /* -------------------------------------------------------- */

  /**
   * @param status
   */
  @Override
  public void onStartTransfer(int status) {
    super.onStartTransfer(status);
    // Status 0 marks the request. Its header block opens the log entry and the captured request
    // copy, before onRequestData adds the body bytes.
    if (status == 0) { // request
      try {
        if (shouldLog(optionStatus)) {
          logger.write(".log", "---BEGIN REQUEST---\r\n");
          logger.write(".log", requestHeaders);
        }
        // Logging errors here are swallowed, so they never stop the transfer.
        if (requestLog != null)
          requestLog.append(requestHeaders);
      } catch (Exception ex) {
        // do nothing here...
      }
    }
  }

  @Override
  public void onEndTransfer(int status) {
    // Nothing is logged here unless the status option is on.
    if (!shouldLog(optionStatus)) {
      return;
    }
    try {
      // The end of the request closes that log section and opens the response section, which
      // onResponseData or the branch below fills.
      if (status == 0) { // request
        logger.write(".log", "\r\n---END REQUEST---\r\n---BEGIN RESPONSE---\r\n");
      }
      else if (extractResponse) {
        logger.write(".log", getStatusLine());
        logger.write(".log", "\r\n");
        logger.write(".log", getResponseHeaders());
        logger.write(".log", "\r\n");
        logger.write(".log", getResponseBody());
      }
    } catch (Exception ex) {
    }
  }

  @Override
  public void onTransfer(int direction, long bytesProcessed, int percentDone, byte[] text) {
    if (eventListener != null)
      eventListener.onTransfer(direction, bytesProcessed, percentDone, text);
  }

  @Override
  public void onResponseData(byte[] text, boolean last) {

    //if we are logging the response for processing
    if (responseLog != null) {
      // The trailer is appended once, after the last chunk, so the copy ends with it.
      responseLog.append(text);
      if (last) {
        responseLog.append(getTrailer());
      }
    }

    // Skipped when extractResponse is set, so the body is not logged twice.
    if (!extractResponse && shouldLog(optionStatus)) {
      try {
        logger.write(".log", text);
        if (last) {
          logger.write(".log", getTrailer());
        }
      } catch (Exception ex) {
        // do nothing -- we can lose one bit of log info.
      }
    }
    // The base class gets each chunk after the log copies are taken.
    super.onResponseData(text, last);
  }

  @Override
  public void onRequestData(int direction, byte[] text) {
    // The body bytes follow the headers that onStartTransfer appended.
    if (requestLog != null)
      requestLog.append(text);

    if (shouldLog(optionStatus)) {
      try {
        logger.write(".log", text);
      } catch (Exception ex) {
        // nothing to do here either.
      }
    }
    super.onRequestData(direction, text);
  }

  @Override
  public void onNamedData(String transferFileName, byte[] transferText) {
    if (eventListener != null)
      eventListener.onNamedData(transferFileName, transferText);
  }

  /* -------------------------------------------------------- */
  /* MIME Listener stuff (passthrough) */
  /* -------------------------------------------------------- */

  /**
   * @param newLogData
   */
  @Override
  public void onLog(String newLogData) {
    if (secondaryListener != null) {
      // The secondary MIME listener sees the message even when status logging is off.
      secondaryListener.onLog(newLogData);
    }
    if (shouldLog(optionStatus)) {
      // Each message is written on its own line.
      logger.write(".log", newLogData + ProtocolConstants.NEWLINE);
    }
  }

  /**
   * @param mimeSection
   * @param httpHeader
   * @param parsedHeaders
   */
  @Override
  public void onPartHeaders(String mimeSection, String httpHeader, String[] parsedHeaders) {
    if (secondaryListener != null) {
      secondaryListener.onPartHeaders(mimeSection, httpHeader, parsedHeaders);
    }
  }

  /**
   * @param partIndexPath
   * @param mimeHeader
   */
  @Override
  public void onPartHeaderText(String partIndexPath, String mimeHeader) {
    if (secondaryListener != null) {
      secondaryListener.onPartHeaderText(partIndexPath, mimeHeader);
    }
  }

  /**
   * @param partIndexPath
   * @param parsedHeaderName
   * @param headerValue
   */
  @Override
  public void onPartHeaderField(String partIndexPath, String parsedHeaderName, String headerValue) {
    if (secondaryListener != null) {
      secondaryListener.onPartHeaderField(partIndexPath, parsedHeaderName, headerValue);
    }
  }

  /**
   * @param partIndexPath
   * @param partEncoding
   */
  @Override
  public void onPartEncoding(String partIndexPath, int partEncoding) {
    if (secondaryListener != null) {
      secondaryListener.onPartEncoding(partIndexPath, partEncoding);
    }
  }

  /**
   * @param currentPosition
   * @param mimeParseMode
   * @param logLevel
   * @param cancel
   */
  @Override
  public void onProgress(long currentPosition, int mimeParseMode, int logLevel, boolean[] cancel) {
    if (secondaryListener != null) {
      // The cancel array is forwarded as the same object, so a listener that sets it affects the
      // caller.
      secondaryListener.onProgress(currentPosition, mimeParseMode, logLevel, cancel);
    }
  }

  /* -------------------------------------------------------- */
  /* Utility Functions */
  /* -------------------------------------------------------- */

  /**
   * Returns the index of the header with the given name (case-insensitive), or -1 on no match.
   * @param headerName
   * @return
   */
  public int indexOfHeader(String headerName) {
    // Linear scan that returns the first match.
    for (int i = 0; i < headerNames.size(); i++) {
      if (headerName.equalsIgnoreCase((String) headerNames.elementAt(i))) {
        return i;
      }
    }
    return -1;
  }

  private void applyRequestHeaders() {
    int index;

    if ((index = indexOfHeader("Accept")) != -1)
      setAccept((String) headerValues.elementAt(index));

    if ((index = indexOfHeader("From")) != -1)
      setFrom((String) headerValues.elementAt(index));

    if ((index = indexOfHeader("Referer")) != -1)
      setReferer((String) headerValues.elementAt(index));

    if ((index = indexOfHeader("Pragma")) != -1)
      setPragma((String) headerValues.elementAt(index));

  }

  /**
   * @param value
   * @param name
   */
  @Override
  public boolean resolveVariable(StringBuffer value, String name) {
    // Only TransactionId is resolved, in any letter case. It appends the current value, which may
    // be empty, and returns true. Every other name returns false and leaves the buffer unchanged.
    if (name.equalsIgnoreCase("TransactionId")) {
      value.append(transactionId);
      return true;
    }
    return false;
  }

  private void logOutgoingInfo() {
    // Log what we know.
    if (!getUrl().equals("")) {
      logger.write(".log", "OUTGOING TRANSMISSION TO " + getUrl() + "\r\n");
    }
    logger.write(".log", "Originator: " + getDataFrom() + "\r\n");
    logger.write(".log", "Recipient: " + getDataTo() + "\r\n");
    logger.write(".log", "Signature: " + (signOutgoing ? "on" : "off") + "\r\n");
    logger.write(".log", "Encryption: " + (encryptOutgoing ? "on" : "off") + "\r\n");
    if (!receiptTo.equals("")) {
      logger.write(".log", "Receipt Requested to " + receiptTo);
    }
  }

  private void logEdiData() throws CodecException {
    logger.write(".log", "\r\n---BEGIN EDI DATA---\r\n");
    byte[] b = ediData.getData();
    // Payloads up to 1,000,000 bytes are logged whole. A 2,000,000-byte payload logs only its
    // first 10,000 bytes, followed by a note giving both lengths.
    if (b.length <= 1000000) {
      logger.write(".log", b);
    }
    else {
      byte[] head = new byte[10000];
      System.arraycopy(b, 0, head, 0, head.length);
      logger.write(".log", head);
      logger.write(".log", "\r\n\r\nEDI data truncated at " + head.length + " bytes. " +
          "Full length was " + b.length + " bytes.");
    }
    logger.write(".log", "\r\n---END EDI DATA---\r\n\r\n");
  }

  /**
   * Reads the EDI data from its input stream or file into memory.
   * @throws CodecException
   */
  public void loadEdiFile() throws CodecException {
    try {
      ByteArrayBuilder hugeBuffer = new ByteArrayBuilder();
      byte[] buffer = new byte[4096];
      InputStream is;

      int n = 0;
      is = ediData.getInputStream();
      // A set input stream takes priority, and the file path is used only when there is none.
      if (is == null) {
        is = new FileInputStream(ediData.getFilePath());

      }
      try {
        // read returns -1 at the end of input. The loop also stops on a zero-byte read.
        while ((n = is.read(buffer)) > 0)
          hugeBuffer.append(buffer, 0, n);
      } catch (IOException ex) {
        // a file opened here is closed on a read error too
        if (ediData.getInputStream() == null)
          is.close();
        throw ex;
      }

      ediData.setData(hugeBuffer.toByteArray());
      // A file opened here is always closed. A caller's stream is closed only when the inherited
      // closeInputStream flag is set.
      if (ediData.getInputStream() == null || closeInputStream) {
        is.close();
      }
    } catch (IOException ex) {
      // Any I/O error, including a missing file, becomes code 751.
      throw new CodecException(751, CodecException.messageOf(ex));
    }
  }

  private void addFormField(String name, String value) {
    formFieldNames.add(name);
    formFieldValues.add(value);
  }

  private void addInputDataPart() throws CodecException {
    /* -------------------------------------------------------------- */
    /* A configured Content Type is always used. Otherwise X12 data   */
    /* is sent as application/edi-x12 and anything else as           */
    /* application/octet-stream.                                      */
    /* -------------------------------------------------------------- */

    String type = "application/octet-stream";
    if (contentType.length() > 0)
      type = contentType;
    else if (ediData.getFormat().equals("X12"))
      type = "application/edi-x12";

    mimeHelper.setData(ediData.getData());
    // Stored as a full header line ending in CRLF, which buildRequestBody appends after the
    // input-data Content-Disposition line.
    mimeHelper.setContentType("Content-Type: " + type + "\r\n");

    // Example: with both flags on, combining off and version "1.6", sign(true) runs and then
    // encrypt(true, false) runs on the same helper. With version "1.4", or with combining on, the
    // single encrypt call is made instead.
    if ((signOutgoing && encryptOutgoing) && (pgpCombineSignAndEncrypt || version.equals("1.4"))) {
      mimeHelper.encrypt(!version.equals("1.4"), true);
    }
    else {
      if (signOutgoing) {
        mimeHelper.sign(!version.equals("1.4"));
      }

      if (encryptOutgoing) {
        mimeHelper.encrypt(!version.equals("1.4"), false);
      }
    }
  }

  private void buildRequestBody() throws CodecException {

    // The multipart's own headers are left out of the built data. The matching Content-Type with
    // the boundary is set on the HTTP request at the end instead.
    MimeMultipart bodyPart = new MimeMultipart(null, new Object());

    bodyPart.setIncludeHeaders(false);
    bodyPart.setDontQuoteBoundary(dontQuoteBoundary);
    bodyPart.setDontFoldHeaders(dontFoldHeaders);

    // With version "1.6" and receiptTo set, the parts come out in this order: from, to, version,
    // receipt-disposition-to, receipt-report-type, input-format, input-data,
    // receipt-security-selection, then the extra fields.
    formFieldNames = new Vector();
    formFieldValues = new Vector();

    // This is where we build the body.
    addFormField("from", dataFrom);
    addFormField("to", dataTo);

    if (!version.equals("1.4"))
      addFormField("version", version);

    if (!version.equals("1.4")) {
      if (!receiptTo.equals("")) {
        addFormField("receipt-disposition-to", receiptTo);
        addFormField("receipt-report-type", receiptType);
      }
    }

    addFormField("input-format", ediData.getFormat());
    int formFieldLength = formFieldNames.size();
    for (int i = 0; i < formFieldLength; i++) {
      String formName = "Content-Disposition: form-data; name=\"" + formFieldNames.get(i) + "\"\r\n";
      byte[] formContent = CodecUtil.toBytes((String) formFieldValues.get(i));
      MimePart newPart = new MimePart(formName, 0, formContent);
      bodyPart.getParts().addElement(newPart);
    }
    // Cleared so that the second loop below emits only the fields added after the input-data part.
    formFieldNames.clear();
    formFieldValues.clear();

    //see addInputDataPart()
    addInputDataPart();

    String inputDataName =  ediData.getFileName();
    // A payload without a file name is sent as edi.dat.
    inputDataName = inputDataName.length()>0 ? inputDataName : "edi.dat";

    String formName =
        "Content-Disposition: form-data; name=\"input-data\"; filename=\"" +
            inputDataName + "\"\r\n" +
            mimeHelper.getContentType();
    // The part carries the helper's output, which is the signed or encrypted data when those steps
    // ran.
    byte[] formContent = mimeHelper.getData();
    MimePart newPart = new MimePart(formName, 0, formContent);
    bodyPart.getParts().addElement(newPart);

    if (!version.equals("1.4") && !receiptTo.equals("") &&
        receiptSecurity.length() > 0) {
      addFormField("receipt-security-selection", receiptSecurity);
    }

    for (int i = 0; i < extraFields.size(); i++) {
      NameValuePair field = (NameValuePair) extraFields.elementAt(i);
      addFormField(field.getName(), field.getValue());
    }

    formFieldLength = formFieldNames.size();
    for (int i = 0; i < formFieldLength; i++) {
      formName =
          "Content-Disposition: form-data; name=\"" +
          formFieldNames.get(i) + "\"\r\n";
      formContent = CodecUtil.toBytes((String) formFieldValues.get(i));
      newPart = new MimePart(formName, 0, formContent);
      bodyPart.getParts().addElement(newPart);
    }

    // Encodes every part, and with them the boundary read below.
    bodyPart.build();


    // keep the encoded body for posting
    postData = bodyPart.getData();

    // The boundary is quoted unless dontQuoteBoundary is set: boundary="..." rather than
    // boundary=...
    if (dontQuoteBoundary) {
      setContentType("Content-Type: multipart/form-data; boundary=" +
                     bodyPart.getBoundary());
    }
    else {
      setContentType("Content-Type: multipart/form-data; boundary=" + "\"" +
                     bodyPart.getBoundary() + "\"");
    }
  }

  /**
   * Without a URL nothing is sent, and headers and receiptData keep their earlier values. This
   * method never calls parseReceipt, so the caller must run it to check the signature and the
   * status.
   */
  public void post() throws CodecException {
    preparePost();

    // With a URL set, the body is sent and the reply is kept as the receipt parseReceipt checks.
    if (!getUrl().equals("")) {
      sendRequest("POST");
      headers = getResponseHeaders();
      receiptData = getResponseBody();
    }
  }

  /* Checks and logs the parties and data and builds the request body; post and PostToFile share it. */
  private void preparePost() throws CodecException {

    // A log file is started only when a log folder is set. Otherwise the log is reset.
    if (!getLogFolder().equals("")) {
      logger.beginLog();
    }
    else {
      logger.resetLog();
    }

    // A missing originator, recipient or payload is reported with code 651 before anything is
    // built.
    if (dataFrom.equals("")) {
      throw new CodecException(651, "You must set DataFrom before posting.");
    }

    if (dataTo.equals("")) {
      throw new CodecException(651, "You must set DataTo before posting.");
    }

    // The file or stream is read only when no bytes are loaded yet, so data set directly wins over
    // both.
    if (ediData.getData().length == 0 && (ediData.getInputStream() != null || !ediData.getFilePath().equals(""))) {
      loadEdiFile();
    }

    if (ediData.getData().length == 0) {
      throw new CodecException(651, "You must set GISBData before posting.");
    }

    // With the payload option on, the raw data is written to a .dat log before any PGP step runs.
    if (shouldLog(optionPayload) && ediData.getData().length > 0) {
      logger.write(".dat", ediData.getData());
    }

    // Clears the base post data and length. The body buildRequestBody keeps in postData becomes
    // the base post data once it is built.
    setPostData(null);
    setContentLength(0L);

    // Applied before the body is built, so the listed header values are in place for the request
    // that follows.
    applyRequestHeaders();

    if (shouldLog(optionStatus)) {
      logOutgoingInfo();
      logger.write(".log", "\r\n---BEGIN PROCESS OPENPGP---\r\n");
    }

    buildRequestBody();
    setPostData(postData);

    if (shouldLog(optionStatus)) {
      logger.write(".log", "\r\n---END PROCESS OPENPGP---\r\n\r\n");
      logEdiData();
    }
  }

  private String extractParam(String receipt, String name) {
    String lowerReceipt = receipt.toLowerCase();
    // The match ignores case, but the value is cut from the original text. Example: for
    // "request-status=ok*trans-id=A1*" and the name "trans-id", the start is 18 and the value runs
    // from 27 to the "*" at 29, giving "A1".
    int start = lowerReceipt.indexOf(name.toLowerCase() + "=");
    if (start == -1) return "";

    int end = lowerReceipt.indexOf("*", start);
    // A missing name or a missing "*" terminator both give an empty string.
    if (end == -1) return "";

    return receipt.substring(start + 1 + name.toLowerCase().length(), end);
  }

  /**
   * Checks the receipt held in headers and receiptData, verifying its PGP signature if it is signed,
   * and reads the request status and transaction id from it.
   * @throws CodecException
   */
  public void parseReceipt() throws CodecException {

    // move a Content-Type line found in the receipt payload into the headers
    if (contentTypeInReceiptPayload) {
      ByteArrayBuilder receiptScratchpad = new ByteArrayBuilder(receiptData);

      int crIndex = receiptScratchpad.indexOf(CRLF);
      // the length of the lines scanned before the scratchpad
      int skipped = 0;

      // Scans the lines at the start of the payload, stopping at the first empty line or when no
      // CRLF is left.
      while (crIndex > 0) {
        String headerLine = receiptScratchpad.getString(0, crIndex);

        String fieldName = HeaderUtil.getName(headerLine).toLowerCase();

        if (fieldName.equals("content-type")) {
          String fieldValue = HeaderUtil.cleanValue(HeaderUtil.getValue(headerLine));

          // set the Content-Type in this.headers, adding it if missing
          Vector fields = new Vector();
          // Parses the current header text into fields so that an existing Content-Type is
          // replaced rather than duplicated.
          HeaderUtil.parse(fields, headers);

          HeaderField item = HeaderUtil.find(fields, "content-type");

          if (item != null) {
            item.setValue(fieldValue);
          }
          else {
            fields.add(new HeaderField(fieldName, fieldValue));
          }

          headers = HeaderUtil.format(fields);

          // drop the line from the data, keeping the lines before it.
          receiptData = new ByteArrayBuilder().append(receiptData, 0, skipped)
              .append(receiptScratchpad.bytesFrom(crIndex + CRLF.length)).toByteArray();
          break;
        }

        // skipped counts the bytes before the scratchpad. For "X: a\r\nContent-Type:
        // text/plain\r\n\r\nbody", skipped is 6 after the first line, so the rewrite keeps "X:
        // a\r\n" and resumes after the Content-Type line, giving "X: a\r\n\r\nbody".
        skipped += crIndex + CRLF.length;
        receiptScratchpad = new ByteArrayBuilder(receiptScratchpad.bytesFrom(crIndex +
            CRLF.length));
        crIndex = receiptScratchpad.indexOf(CRLF);
      }
    }

    // Starts as the received header text and is replaced by the verified content's header when a
    // signature is checked, so the header written back describes the data that follows it.
    String tempHeader = headers;
    String lowerHeaders = headers.toLowerCase();
    // only a signed receipt needs its signature checked
    if (lowerHeaders.indexOf("multipart/signed") != -1) {
      if (lowerHeaders.indexOf("pgp-signature") != -1) {
        signatureContentType = "application/pgp-signature";

        // The helper gets the whole signed body and its headers. Afterwards getData and
        // getContentType return the inner content.
        mimeHelper.setData(receiptData);
        mimeHelper.setContentType(tempHeader);

        try {
          if (shouldLog(optionStatus)) {
            logger.write(".log", "\r\n---BEGIN PROCESS OPENPGP---\r\n");
          }

          // A failed check throws 732. The finally block still closes the log section.
          if (!mimeHelper.verify()) {
            throw new CodecException(732, "The signature could not be validated.");
          }
        } finally {
          if (shouldLog(optionStatus)) {
            logger.write(".log", "\r\n---END PROCESS OPENPGP---\r\n");
          }
        }

        receiptData = mimeHelper.getData();

        tempHeader = mimeHelper.getContentType();
      }
      else {
        // A signed receipt that does not name pgp-signature is refused with code 733.
        throw new CodecException(733, "The receipt was signed with a protocol other than PGP.");
      }
    }
    else if (!receiptTo.equals("") && !receiptSecurity.equals("")) {
      // An unsigned receipt is accepted only when no receipt was requested or receiptSecurity is
      // empty.
      throw new CodecException(0, "A signed receipt was requested, but not provided.");
    }

    // The text is taken before the header prefix is added, so the parameters are searched only in
    // the payload.
    String receipt = CodecUtil.toText(receiptData);
    // From here on, receiptData starts with the header text and the blank line that ends it, so it
    // is no longer the raw payload.
    receiptData = new ByteArrayBuilder().append(CodecUtil.toHeaderBytes(tempHeader)).append(CRLF).append(receiptData).toByteArray();

    requestStatus = extractParam(receipt, "request-status");
    transactionId = extractParam(receipt, "trans-id");

    // Compared ignoring case, so "OK" passes, while an empty or missing status throws.
    if (!requestStatus.toLowerCase().equals("ok")) {
      // something's wrong.
      throw new CodecException(
          662,
          "Bad request status reported by server: " + requestStatus );
    }
  }

  private void postToFile(String filepath) throws CodecException {
    // Exceptions from building the post are outside the try, so they keep their own codes. Only
    // write failures become code 1224. Nothing is sent, URL or not.
    preparePost();

    FileOutputStream fos = null;

    try {
      // Creates the file, or overwrites it if it exists.
      fos = new FileOutputStream(new File(filepath));

      if (includeHeaders) {
        // The header bytes are written before the body, so the file holds a complete HTTP request.
        fos.write(buildHeaderBytes("POST"));
      } else {
        messageHeaders = buildHeaderText("POST");
      }

      fos.write(postData, 0, postData.length);
    } catch (Exception ex) {
      // Messages pile up in errorText across failures, and the failure is also logged when the
      // status or errors option is on.
      errorText += "[GISBSender] ERROR: " + CodecException.messageOf(ex) +
          "\r\n";

      if (shouldLog(optionStatus)) {
        logger.write(".log", "\r\n\r\nFAILURE: " + CodecException.messageOf(ex) + "\r\n");
      }
      if (shouldLog(optionErrors)) {
        logger.write(".err", "FAILURE: " + CodecException.messageOf(ex) + "\r\n");
      }
      throw new CodecException(1224, CodecException.messageOf(ex));
    } finally {
      try {
        if (fos != null)
          fos.close();
      } catch (IOException ex) {
        // do nothing
      }
    }
  }

  /**
   * Reads a receipt file and splits it into headers and receipt data.
   */
  private void readReceiptFile(String inputfile) throws CodecException {
    InputStream is = null;
    ByteArrayBuilder receiptBuffer = new ByteArrayBuilder();

    try {
      is = new FileInputStream(inputfile);

      //bytes being read
      int bytesRead;

      //i'm using a 4KB buffer.
      byte[] readBuffer = new byte[4096];

      //the initial read.
      bytesRead = is.read(readBuffer);

      //write the initial read to my buffer.
      while (bytesRead > 0) {
        receiptBuffer.append(readBuffer, 0, bytesRead);
        bytesRead = is.read(readBuffer); //carry on
      }
    } catch (CodecException ex) {
      // CodecException passes through unchanged. Any other failure becomes code 305.
      throw ex;
    } catch (Exception ex) {
      throw new CodecException(305,
                               "Failed to process Receipt file (" + CodecException.messageOf(ex) + ").");
    } finally {
      try {
        if (is != null) {
          is.close();
          is = null;
        }
      } catch (Exception ex) {
      }
    }

    //now we have all the file, let's extract headers
    int i = receiptBuffer.indexOf(ProtocolConstants.HEADER_SEPARATOR);

    // Everything before the first CRLFCRLF becomes headers and everything after it the payload.
    // For "A: b\r\n\r\nDATA", the headers are "A: b" and receiptData is "DATA".
    if (i >= 0) {
      headers = CodecUtil.toHeaderText(receiptBuffer.getBytes(0, i));
      // this is the actual payload.
      receiptData = receiptBuffer.bytesFrom(i + ProtocolConstants.HEADER_SEPARATOR.length);
    }
    else {
      //theres no headers.
      throw new CodecException(305,
                               "Cannot find headers separator(CRLFCRLF) of Receipt file.");
    }
  }

}
