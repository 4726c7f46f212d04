package DalraNix;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A SOAP 1.1 request posted over HTTP. The envelope holds the headers (with {0} taking the session
 * id) and a body: the operation element in the namespace given, holding the inserted parameters,
 * the parameters, and the appended body, inside the wrapper element when one is set. A body set
 * with setBody replaces all of that.
 */
public class SoapRequest {
  private final RequestParams params;

  private String url = "";

  private String namespace = "";

  private String operation = "";

  private String soapAction = null;

  private String sessionId = "";

  private String headers = "";

  private final StringBuilder insertedParameters = new StringBuilder();

  private final StringBuilder parameters = new StringBuilder();

  private String wrapperName = null;

  private String wrapperAttributes = null;

  private final StringBuilder body = new StringBuilder();

  private String completedBody = null;

  private boolean loginRequest = false;

  private boolean keepResponse = false;

  private String response = null;

  public SoapRequest(RequestParams params) {
    this.params = params;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setNamespace(String namespace) {
    this.namespace = namespace;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  /** The SOAPAction header's value; without one it is the operation. */
  public void setSoapAction(String soapAction) {
    this.soapAction = soapAction;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public String getHeaders() {
    return this.headers;
  }

  public void setHeaders(String headers) {
    this.headers = headers;
  }

  /** A login request: its password is masked in the log. */
  public void setLoginRequest(boolean loginRequest) {
    this.loginRequest = loginRequest;
  }

  /** Whether the reply is kept for getResponse. */
  public void setKeepResponse(boolean keepResponse) {
    this.keepResponse = keepResponse;
  }

  public void addParameter(String name, String value) {
    this.parameters.append(element(name, value));
  }

  /** Adds a parameter ahead of those added with addParameter. */
  public void insertParameter(String name, String value) {
    this.insertedParameters.append(element(name, value));
  }

  private static String element(String name, String value) {
    return "<" + name + ">" + StringUtil.escapeXml(value) + "</" + name + ">";
  }

  /** The element, with its attributes, that the appended body is put in. */
  public void setWrapper(String name, String attributes) {
    this.wrapperName = name;
    this.wrapperAttributes = attributes;
  }

  public void appendBody(String text) {
    this.body.append(text);
  }

  /** The whole content of the SOAP body, in place of the one the request would build. */
  public void setBody(String text) {
    this.completedBody = text;
  }

  /** Builds the body in the namespace given, unless it is built or set already. */
  public void completeBody(String namespace) {
    if (this.completedBody != null) {
      return;
    }
    String content = this.body.toString();
    if (this.wrapperName != null) {
      content = "<" + this.wrapperName + " " + this.wrapperAttributes + ">" + content + "</" + this.wrapperName + ">";
    }
    this.completedBody = "<" + this.operation + " xmlns=\"" + namespace + "\">" + this.insertedParameters + this.parameters + content + "</"
        + this.operation + ">";
  }

  /** Posts the envelope to the URL; the reply is kept when asked. */
  public void execute() throws ConnectorException {
    completeBody(this.namespace);
    String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header>"
        + StringUtil.replace(this.headers, "{0}", StringUtil.escapeXml(this.sessionId)) + "</soapenv:Header><soapenv:Body>" + this.completedBody
        + "</soapenv:Body></soapenv:Envelope>";

    HttpRequest request = new HttpRequest(this.params.getInputs(), ConnectionUtil.getHttpOptions(this.params));
    request.setUrl(this.url);
    request.setTimeout(getTimeout());
    request.setContentType("text/xml; charset=utf-8");
    request.setHeader("SOAPAction", "\"" + (this.soapAction == null ? this.operation : this.soapAction) + "\"");
    request.setLogger(getLogger());
    if (this.loginRequest) {
      request.setMaskSecrets(true);
      request.getMaskedValues().add("password");
    }
    HttpExchange exchange = new HttpExchange(request);
    try {
      exchange.post(envelope);
      String text = new ResponseReader().readString(exchange);
      if (!this.loginRequest) {
        raiseFault(text);
      }
      this.response = this.keepResponse ? text : null;
    } catch (ConnectorException e) {
      // A failed or refused request leaves nothing behind for the next one.
      reset();
      throw e;
    } finally {
      exchange.close();
    }
  }

  /** Raises the reply's SOAP fault, with its faultcode and faultstring, when the reply is one. */
  private void raiseFault(String text) throws ConnectorException {
    if (!text.contains("soapenv:Fault")) {
      return; // no element the fault paths name: an ordinary reply is not parsed twice
    }
    SoapResponseParser parser = new SoapResponseParser(this.params);
    parser.setContentType("text/xml; charset=utf-8");
    Hashtable mapping = new Hashtable();
    mapping.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultcode", "faultcode");
    mapping.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultstring", "faultstring");
    parser.setMapping(mapping, new ArrayList<String>(), false);
    parser.parse(text);
    if (!parser.getRecords().isEmpty()) {
      ResponseRecord fault = parser.getRecords().get(0);
      throw new SoapFaultException(fault.get("faultcode") + ": " + fault.get("faultstring"));
    }
  }

  public String getResponse() {
    return this.response;
  }

  /** The request's "logger" object. */
  public Logger getLogger() {
    return (Logger) this.params.getObject("logger");
  }

  /** The request's "timeout" value in seconds; 60 when none is given. */
  public int getTimeout() {
    return StringUtil.toInt(this.params.getValue("timeout"), 60);
  }

  /** Clears everything set for the last request. */
  public void reset() {
    this.url = "";
    this.namespace = "";
    this.operation = "";
    this.soapAction = null;
    this.sessionId = "";
    this.headers = "";
    this.insertedParameters.setLength(0);
    this.parameters.setLength(0);
    this.wrapperName = null;
    this.wrapperAttributes = null;
    this.body.setLength(0);
    this.completedBody = null;
    this.loginRequest = false;
    this.keepResponse = false;
    this.response = null;
  }
}
