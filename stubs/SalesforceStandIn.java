// Stand-in for the Salesforce SOAP API, which can't be had here (see the class comment).
package DalraNix;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the Salesforce SOAP API (enterprise endpoint) and the close call of its async
 * (Bulk) job API: an HTTP server on loopback that keeps its records in memory. It answers login
 * for the user and password it was started with, then create, update, upsert, delete, undelete,
 * query (SELECT fields FROM object [WHERE field = 'value' AND ...]) and getDeleted for a valid
 * session, and creates and closes async jobs.
 *
 * Start: java -cp target/classes DalraNix.SalesforceStandIn PORT USER PASSWORD
 * The login URL is then http://127.0.0.1:PORT/services/Soap/c/59.0
 */
public class SalesforceStandIn {
  static final String VERSION = "59.0";

  private static final String ASYNC_NS = "http://www.force.com/2009/06/asyncapi/dataload";

  private final HttpServer server;

  private final String user;

  private final String password;

  private final String orgId = "00D" + String.format("%012d", System.nanoTime() % 1000000000000L) + "AAA";

  private final Map<String, String> sessions = new HashMap<String, String>();

  private final Map<String, StoredRecord> records = new LinkedHashMap<String, StoredRecord>();

  private final Map<String, String> jobs = new HashMap<String, String>();

  private int nextId = 1;

  /** A record in memory: its object type, fields (case-insensitive) and deletion time. */
  private static class StoredRecord {
    String type;
    Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    Instant deletedAt;
  }

  public SalesforceStandIn(int port, String user, String password) throws IOException {
    this.user = user;
    this.password = password;
    this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    this.server.createContext("/", this::handle);
  }

  public static void main(String[] args) throws IOException {
    SalesforceStandIn standIn = new SalesforceStandIn(Integer.parseInt(args[0]), args[1], args[2]);
    standIn.start();
    System.out.println("Salesforce stand-in, login URL " + standIn.getLoginUrl());
  }

  public void start() {
    server.start();
  }

  public void stop() {
    server.stop(0);
  }

  public String getLoginUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/Soap/c/" + VERSION;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    int status = 200;
    String reply;
    String contentType = "text/xml; charset=utf-8";
    synchronized (this) {
      if (!"POST".equals(exchange.getRequestMethod())) {
        status = 405;
        reply = "";
      } else if (path.startsWith("/services/Soap/")) {
        try {
          reply = envelope(soapCall(path, parse(body)));
        } catch (Fault f) {
          status = 500;
          reply = envelope("<soapenv:Fault><faultcode>sf:" + f.code + "</faultcode><faultstring>" + escape(f.code + ": " + f.getMessage())
              + "</faultstring></soapenv:Fault>");
        }
      } else if (path.startsWith("/services/async/")) {
        contentType = "application/xml; charset=UTF-8";
        try {
          reply = asyncCall(path, exchange.getRequestHeaders().getFirst("X-SFDC-Session"), parse(body));
        } catch (Fault f) {
          status = 400;
          reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error xmlns=\"" + ASYNC_NS + "\"><exceptionCode>" + f.code
              + "</exceptionCode><exceptionMessage>" + escape(f.getMessage()) + "</exceptionMessage></error>";
        }
      } else {
        status = 404;
        reply = "";
      }
    }
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  /** A SOAP fault or an async API error: a code and a message. */
  private static class Fault extends Exception {
    final String code;

    Fault(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  private static Element parse(String xml) throws Fault {
    try {
      // Not namespace aware: elements are matched by their local names.
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
      return doc.getDocumentElement();
    } catch (Exception e) {
      throw new Fault("INVALID_XML", "The request is not well-formed XML: " + e.getMessage());
    }
  }

  private static String localName(Node node) {
    String name = node.getNodeName();
    return name.substring(name.indexOf(':') + 1);
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> result = new ArrayList<Element>();
    for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && (name == null || localName(n).equals(name))) {
        result.add((Element) n);
      }
    }
    return result;
  }

  private static Element child(Element parent, String name) {
    List<Element> found = children(parent, name);
    return found.isEmpty() ? null : found.get(0);
  }

  private static String text(Element parent, String name) {
    Element e = child(parent, name);
    return e == null ? null : e.getTextContent();
  }

  private static String escape(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static String envelope(String body) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns=\"urn:enterprise.soap.sforce.com\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><soapenv:Body>" + body
        + "</soapenv:Body></soapenv:Envelope>";
  }

  private String soapCall(String path, Element envelope) throws Fault {
    Element operation = child(child(envelope, "Body"), null);
    if (operation == null) {
      throw new Fault("INVALID_OPERATION", "The SOAP body holds no operation.");
    }
    String name = localName(operation);
    if (name.equals("login")) {
      return login(text(operation, "username"), text(operation, "password"));
    }
    String sessionId = text(child(child(envelope, "Header"), "SessionHeader"), "sessionId");
    if (sessionId == null || !sessions.containsKey(sessionId) || !path.equals(serverPath())) {
      throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
    }
    StringBuilder results = new StringBuilder();
    switch (name) {
      case "create":
      case "update":
      case "upsert":
        String externalId = text(operation, "externalIDFieldName");
        for (Element sObject : children(operation, "sObjects")) {
          results.append(save(name, sObject, externalId));
        }
        break;
      case "delete":
      case "undelete":
        for (Element id : children(operation, "ids")) {
          results.append(delete(name.equals("undelete"), id.getTextContent().trim()));
        }
        break;
      case "query":
        results.append(query(text(operation, "queryString"), text(child(child(envelope, "Header"), "QueryOptions"), "batchSize")));
        break;
      case "getDeleted":
        results.append(getDeleted(text(operation, "sObjectType"), text(operation, "startDate"), text(operation, "endDate")));
        break;
      default:
        throw new Fault("INVALID_OPERATION", "No such operation: " + name);
    }
    return "<" + name + "Response>" + results + "</" + name + "Response>";
  }

  private String serverPath() {
    return "/services/Soap/c/" + VERSION + "/" + orgId;
  }

  private String login(String username, String pass) throws Fault {
    if (user == null || !user.equals(username) || password == null || !password.equals(pass)) {
      throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
    }
    String sessionId = orgId + "!" + UUID.randomUUID().toString().replace("-", "");
    sessions.put(sessionId, username);
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/services/Soap/";
    return "<loginResponse><result><metadataServerUrl>" + base + "m/" + VERSION + "/" + orgId + "</metadataServerUrl>"
        + "<passwordExpired>false</passwordExpired><sandbox>false</sandbox><serverUrl>" + base + "c/" + VERSION + "/" + orgId
        + "</serverUrl><sessionId>" + sessionId + "</sessionId><userInfo><organizationId>" + orgId
        + "</organizationId><organizationName>Stand-in Org</organizationName><userName>" + escape(username)
        + "</userName></userInfo></result></loginResponse>";
  }

  private static String error(String code, String message) {
    return "<result><errors><message>" + escape(message) + "</message><statusCode>" + code
        + "</statusCode></errors><id xsi:nil=\"true\"/><success>false</success></result>";
  }

  private static String success(String id, String extra) {
    return "<result>" + extra + "<id>" + id + "</id><success>true</success></result>";
  }

  private StoredRecord live(String id) {
    StoredRecord rec = id == null ? null : records.get(id);
    return rec == null || rec.deletedAt != null ? null : rec;
  }

  private String save(String operation, Element sObject, String externalId) {
    String type = sObject.getAttribute("xsi:type");
    type = type.substring(type.indexOf(':') + 1);
    Map<String, String> values = new LinkedHashMap<String, String>();
    List<String> toNull = new ArrayList<String>();
    for (Element field : children(sObject, null)) {
      if (localName(field).equals("fieldsToNull")) {
        toNull.add(field.getTextContent().trim());
      } else {
        values.put(localName(field), field.getTextContent());
      }
    }
    if (type.isEmpty()) {
      return error("INVALID_TYPE", "Must send a concrete entity type.");
    }
    String id = values.remove("Id");
    boolean created = false;
    if (operation.equals("upsert")) {
      if (externalId == null || externalId.isEmpty()) {
        return error("MISSING_ARGUMENT", "externalIDFieldName not specified");
      }
      String key = externalId.equalsIgnoreCase("Id") ? id : values.get(externalId);
      id = null;
      // When more than one live record matches the external id, this stub takes the last match in
      // insertion order and updates it, unlike Salesforce, which fails the upsert with a
      // DUPLICATE_EXTERNAL_ID error.
      for (Map.Entry<String, StoredRecord> e : records.entrySet()) {
        StoredRecord r = e.getValue();
        if (r.deletedAt == null && r.type.equalsIgnoreCase(type) && key != null
            && key.equalsIgnoreCase(externalId.equalsIgnoreCase("Id") ? e.getKey() : r.fields.get(externalId))) {
          id = e.getKey();
        }
      }
      created = id == null;
    } else if (operation.equals("create")) {
      if (id != null) {
        return error("INVALID_FIELD_FOR_INSERT_UPDATE", "cannot specify Id in an insert call");
      }
      created = true;
    }
    StoredRecord rec;
    if (created) {
      rec = new StoredRecord();
      rec.type = type;
      // Every new record gets the same "a0" key prefix whatever its object type, unlike
      // Salesforce, whose ids start with a prefix that depends on the object (001 for Account, for
      // instance), so code that infers the type from an id will not work against this stub.
      id = String.format("a0%013dAAA", nextId++);
      records.put(id, rec);
    } else {
      rec = live(id);
      if (rec == null || !rec.type.equalsIgnoreCase(type)) {
        return error("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
      }
    }
    // Field names are stored as sent without checking them against any object description, unlike
    // Salesforce, which rejects an unknown field with an INVALID_FIELD error; a misspelt field
    // here is simply saved under that name.
    rec.fields.putAll(values);
    for (String name : toNull) {
      rec.fields.remove(name);
    }
    return success(id, operation.equals("upsert") ? "<created>" + created + "</created>" : "");
  }

  private String delete(boolean undelete, String id) {
    StoredRecord rec = records.get(id);
    if (rec == null) {
      return error("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
    }
    if (undelete != (rec.deletedAt != null)) {
      return undelete ? error("UNDELETE_FAILED", "Entity is not in the recycle bin") : error("ENTITY_IS_DELETED", "entity is deleted");
    }
    rec.deletedAt = undelete ? null : Instant.now();
    return success(id, "");
  }

  private String query(String soql, String batchSize) throws Fault {
    // Only SELECT, FROM and an optional WHERE of field = 'value' terms joined by AND are accepted,
    // so ORDER BY, LIMIT, OR, other operators and relationship fields give MALFORMED_QUERY here,
    // whereas Salesforce accepts them.
    Matcher m = Pattern.compile("(?is)\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*").matcher(soql == null ? "" : soql);
    if (!m.matches()) {
      throw new Fault("MALFORMED_QUERY", "unexpected token in query: " + soql);
    }
    String[] fields = m.group(1).trim().split("\\s*,\\s*");
    Map<String, String> where = new LinkedHashMap<String, String>();
    if (m.group(3) != null) {
      Matcher term = Pattern.compile("(?is)(\\w+)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'\\s*(AND\\s+|$)").matcher(m.group(3));
      int end = 0;
      while (term.find() && term.start() == end) {
        where.put(term.group(1), term.group(2).replaceAll("\\\\(.)", "$1"));
        end = term.end();
      }
      if (end != m.group(3).length()) {
        throw new Fault("MALFORMED_QUERY", "unexpected token in WHERE: " + m.group(3));
      }
    }
    int limit = batchSize == null ? Integer.MAX_VALUE : Integer.parseInt(batchSize.trim());
    StringBuilder rows = new StringBuilder();
    int size = 0;
    for (Map.Entry<String, StoredRecord> e : records.entrySet()) {
      StoredRecord r = e.getValue();
      if (r.deletedAt != null || !r.type.equalsIgnoreCase(m.group(2)) || !matches(e.getKey(), r, where)) {
        continue;
      }
      if (size++ < limit) {
        rows.append("<records xsi:type=\"sf:").append(r.type).append("\"><type>").append(r.type).append("</type>");
        for (String f : fields) {
          // Unknown field names in the SELECT list come back as nil elements, unlike Salesforce,
          // which fails the query with INVALID_FIELD.
          String value = f.equalsIgnoreCase("Id") ? e.getKey() : r.fields.get(f);
          rows.append(value == null ? "<" + f + " xsi:nil=\"true\"/>" : "<" + f + ">" + escape(value) + "</" + f + ">");
        }
        rows.append("</records>");
      }
    }
    boolean done = size <= limit;
    // The queryLocator is returned when more rows match than batchSize allows, but queryMore is
    // not answered by this stub (soapCall throws INVALID_OPERATION for it), unlike Salesforce, so
    // the rows past the first batch can't be fetched.
    return "<result><done>" + done + "</done>" + (done ? "<queryLocator xsi:nil=\"true\"/>" : "<queryLocator>" + orgId + "-" + limit + "</queryLocator>")
        + rows + "<size>" + size + "</size></result>";
  }

  private static boolean matches(String id, StoredRecord r, Map<String, String> where) {
    for (Map.Entry<String, String> w : where.entrySet()) {
      String value = w.getKey().equalsIgnoreCase("Id") ? id : r.fields.get(w.getKey());
      if (!w.getValue().equalsIgnoreCase(value)) {
        return false;
      }
    }
    return true;
  }

  private String getDeleted(String type, String startDate, String endDate) throws Fault {
    Instant start;
    Instant end;
    try {
      start = OffsetDateTime.parse(startDate.trim()).toInstant();
      end = OffsetDateTime.parse(endDate.trim()).toInstant();
    } catch (Exception e) {
      throw new Fault("INVALID_REPLICATION_DATE", "startDate and endDate must be dateTime values");
    }
    StringBuilder rows = new StringBuilder();
    for (Map.Entry<String, StoredRecord> e : records.entrySet()) {
      Instant at = e.getValue().deletedAt;
      if (at != null && e.getValue().type.equalsIgnoreCase(type) && !at.isBefore(start) && !at.isAfter(end)) {
        rows.append("<deletedRecords><deletedDate>").append(at).append("</deletedDate><id>").append(e.getKey()).append("</id></deletedRecords>");
      }
    }
    // earliestDateAvailable and latestDateCovered just echo the requested range, and no limit is
    // placed on how far back startDate may reach, unlike Salesforce, which limits the range and
    // rejects a startDate older than the deleted records it keeps.
    return "<result>" + rows + "<earliestDateAvailable>" + start + "</earliestDateAvailable><latestDateCovered>" + end
        + "</latestDateCovered></result>";
  }

  private String asyncCall(String path, String sessionId, Element jobInfo) throws Fault {
    if (sessionId == null || !sessions.containsKey(sessionId)) {
      throw new Fault("InvalidSessionId", "Invalid session id");
    }
    Matcher m = Pattern.compile("/services/async/" + Pattern.quote(VERSION) + "/job(?:/([^/]+))?").matcher(path);
    if (!m.matches()) {
      throw new Fault("InvalidUrl", "Destination URL not reset. The URL returned from login must be set");
    }
    String id = m.group(1);
    String state;
    if (id == null) {
      // Create a job: its object and operation come from the jobInfo.
      if (text(jobInfo, "object") == null || text(jobInfo, "operation") == null) {
        throw new Fault("InvalidJob", "The job needs an object and an operation");
      }
      // Only creating a job and closing or aborting it are handled. Batches can't be added or
      // read, and the reply holds only the id and state, unlike the full jobInfo that Salesforce
      // returns.
      id = String.format("750%012dAAA", nextId++);
      state = "Open";
    } else {
      if (!jobs.containsKey(id)) {
        throw new Fault("InvalidJob", "Unable to find object: " + id);
      }
      state = text(jobInfo, "state");
      if (!"Closed".equals(state) && !"Aborted".equals(state)) {
        throw new Fault("InvalidJobState", "Invalid job state: " + state);
      }
      if (!"Open".equals(jobs.get(id))) {
        throw new Fault("InvalidJobState", "Job is not open: " + id);
      }
    }
    jobs.put(id, state);
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"" + ASYNC_NS + "\"><id>" + id + "</id><state>" + state + "</state></jobInfo>";
  }
}
