/*
 * Drives SalesforceSoapConnector against a local SalesforceStandIn server that accepts a single
 * user and password. The tests cover login and session reuse, row operations, faults, URL and
 * header building, character decoding and encoding, attachments, XML flattening and procedure
 * parameters. setUp starts the server and makes a fresh connector, ApiConnection and log buffer
 * for each test, and tearDown stops the server. params builds the RequestParams that run passes to
 * performOperation; run returns the records gathered in those params, and query wraps run for SOQL
 * text.
 */
package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SalesforceSoapConnectorTest {
  private SalesforceStandIn standIn;
  private SalesforceSoapConnector connector;
  private ApiConnection connection;
  private StringBuilder log;

  @BeforeEach
  void setUp() throws Exception {
    // These are the credentials the server accepts; loginErrors shows that any other password is
    // refused.
    standIn = new SalesforceStandIn(0, "ann@example.com", "secret");
    standIn.start();
    connector = new SalesforceSoapConnector();
    connection = new ApiConnection();
    log = new StringBuilder();
  }

  @AfterEach
  void tearDown() {
    standIn.stop();
  }

  /**
   * Arguments come in name-value pairs. A repeated name adds another value, and the row operations
   * treat each extra value as another row.
   */
  private RequestParams params(String... values) {
    RequestParams p = new RequestParams();
    p.setObject("connection", connection);
    p.setObject("logger", new Logger(log));
    for (int i = 0; i < values.length; i += 2) {
      p.addValue(values[i], values[i + 1]);
    }
    String[] login = { "loginurl", standIn.getLoginUrl(), "user", "ann@example.com", "password", "secret" };
    for (int i = 0; i < login.length; i += 2) {
      // A login value is added only when the caller gave none, so a test can override one setting,
      // such as the password, and keep the rest.
      if (p.getCount(login[i]) == 0) {
        p.addValue(login[i], login[i + 1]);
      }
    }
    return p;
  }

  private ArrayList<ResponseRecord> run(String operation, String object, String... values) throws Exception {
    RequestParams p = params(values);
    connector.performOperation(p, operation, object);
    return p.getRecords();
  }

  private ArrayList<ResponseRecord> query(String soql) throws Exception {
    return run("query", "", "query", soql);
  }

  @Test
  void logsInOnceAndKeepsTheSession() throws Exception {
    run("add", "Account", "new:Name", "Acme");
    // After login, the server URL is expected to be the session endpoint ending in the
    // organisation id. The metadata URL is the same with /c/ replaced by /m/, and the organisation
    // id is that last path segment.
    assertTrue(connector.serverUrl.matches("http://127\\.0\\.0\\.1:\\d+/services/Soap/c/59\\.0/00D\\w+"));
    assertEquals(connector.serverUrl.replace("/c/", "/m/"), connector.metadataServerUrl);
    assertEquals("false", connector.sandbox);
    assertEquals(connector.serverUrl.substring(connector.serverUrl.lastIndexOf('/') + 1), connection.getProperty("_sforganizationid"));
    assertEquals("Stand-in Org", connection.getProperty("_sforganizationname"));
    // The query that follows must reuse this session rather than log in again.
    String session = connector.sessionId;
    assertEquals("Acme", query("SELECT Name FROM Account").get(0).get("name"));
    assertEquals(session, connector.sessionId);
    // params always sends the password, so this proves the logger masks it.
    assertFalse(log.toString().contains("secret"), "the login password is masked in the log");

    // A given server URL and session id are used without a login.
    SalesforceSoapConnector other = new SalesforceSoapConnector();
    // These params carry no logger and no login values, so the query can only succeed on the
    // server URL and session id supplied.
    RequestParams p = new RequestParams();
    p.setObject("connection", connection);
    p.addValue("serverurl", connector.serverUrl);
    p.addValue("sessionid", session);
    p.addValue("query", "SELECT Id FROM Account");
    other.performOperation(p, "query", "");
    assertEquals(1, p.getRecords().size());
  }

  @Test
  void loginErrors() {
    // A login fault from the server keeps its code and text. A missing user and the oauth scheme
    // each give a Login failed message instead.
    assertEquals("INVALID_LOGIN: Invalid username, password, security token; or user locked out.",
        assertThrows(ConnectorException.class, () -> run("query", "", "password", "wrong")).getMessage());
    assertEquals("Login failed: You must provide a user and password to login.",
        assertThrows(ConnectorException.class, () -> run("query", "", "user", "")).getMessage());
    assertEquals("Login failed: oauth authentication failed.",
        assertThrows(ConnectorException.class, () -> run("query", "", "authscheme", "oauth")).getMessage());
    // A login URL path the server does not serve gives an empty answer, which is reported with the
    // LoginException code.
    ConnectorException empty = assertThrows(ConnectorException.class,
        () -> run("query", "", "loginurl", standIn.getLoginUrl().replace("/services", "/nothing")));
    assertEquals("Unable to login. Please check the Login Url.", empty.getMessage());
    assertEquals("LoginException", empty.getCode());
  }

  @Test
  void aWholeCallFaultIsRaisedAndAFailedLoginLeavesNothingBehind() throws Exception {
    int closedPort;
    // Binding and then closing a socket yields a port with nothing listening, so the login attempt
    // cannot connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    assertThrows(ConnectorException.class, () -> run("query", "", "loginurl", "http://127.0.0.1:" + closedPort + "/", "password", "old"));
    // The next query logs in with the default values and succeeds, so the failed login must not
    // have left a session or URL in the connector.
    assertEquals(0, query("SELECT Id FROM Account").size());
    // A fault for the whole call is raised as SoapFaultException, with a message that joins the
    // fault code, the exception code and the text.
    SoapFaultException fault = assertThrows(SoapFaultException.class, () -> query("SELECT FROM Account"));
    assertEquals("sf:MALFORMED_QUERY: MALFORMED_QUERY: unexpected token in query: SELECT FROM Account", fault.getMessage());
  }

  @Test
  void addsUpdatesAndQueriesRows() throws Exception {
    // Repeated new: values form one record each, so two LastName and two Phone values give two
    // Contacts, and the ampersand in Bo & Co must survive the XML. AllOrNone and calloptionsclient
    // become SOAP headers, which the log shows.
    ArrayList<ResponseRecord> added = run("add", "Contact", "new:LastName", "Ames", "new:LastName", "Bo & Co", "new:Phone", "111",
        "new:Phone", "222", "calloptionsclient", "tester", "AllOrNone", "true");
    assertEquals(2, added.size());
    assertEquals("true", added.get(1).get("SUCCESS"));
    assertTrue(log.toString().contains("<AllOrNoneHeader><allOrNone>true</allOrNone></AllOrNoneHeader>"));
    assertTrue(log.toString().contains("<CallOptions xmlns=\"urn:enterprise.soap.sforce.com\"><client>tester</client></CallOptions>"));
    String first = added.get(0).get("id");
    String second = added.get(1).get("id");

    // Several ids: one row each; an empty value is left out unless "null:" marks the field to null.
    run("update", "Contact", "id", first, "id", second, "new:LastName", "A2", "new:LastName", "", "new:Phone", "", "new:Phone", "",
        "null:Phone", "true", "null:Phone", "false");
    // In the update above, the first row set LastName to A2 and cleared Phone because null:Phone
    // was true. The second row left both fields unchanged, because its values were empty and its
    // null: flag was false.
    ArrayList<ResponseRecord> rows = query("SELECT Id, LastName, Phone FROM Contact");
    assertEquals("A2", rows.get(0).get("lastname"));
    assertNull(rows.get(0).get("phone"));
    assertEquals("Bo & Co", rows.get(1).get("lastname"));
    assertEquals("222", rows.get(1).get("phone"));
    // One id: the record's fields come from the new: values, and an empty one is set to null.
    run("update", "Contact", "id", second, "new:LastName", "B2", "new:Phone", "");
    // Both conditions in one query confirm that the rename landed on the second record.
    assertEquals(1, query("SELECT Id FROM Contact WHERE LastName = 'B2' AND Id = '" + second + "'").size());
    assertNull(query("SELECT Phone FROM Contact WHERE Id = '" + second + "'").get(0).get("phone"));
  }

  @Test
  void batchContentSoapBodyAndBatchSize() throws Exception {
    // XMLBatchContent supplies the sObjects element itself, so no object name is passed.
    run("add", "", "XMLBatchContent",
        "<sObjects xsi:type='ns:Lead' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:ns='urn:sobject'><ns:Company>X</ns:Company></sObjects>");
    run("add", "Lead", "new:Company", "Y");
    // soapbody sends the given body element as it stands, in place of a query built from the query
    // value.
    ArrayList<ResponseRecord> rows = run("query", "", "soapbody",
        "<query xmlns='urn:enterprise.soap.sforce.com'><queryString>SELECT Company FROM Lead</queryString></query>");
    assertEquals("X", rows.get(0).get("Company"));
    // A batchsize of 1 limits the query to one of the two Lead rows.
    assertEquals(1, run("query", "", "batchsize", "1", "query", "SELECT Company FROM Lead").size());
  }

  @Test
  void upsertsByExternalId() throws Exception {
    // The first upsert creates A1. The second sends A1 again plus a new B2, so only the second
    // record reports created as true.
    run("upsert", "Account", "externalidcolumn", "Code__c", "new:Code__c", "A1", "new:Name", "First");
    ArrayList<ResponseRecord> again = run("upsert", "Account", "externalidcolumn", "Code__c", "new:Code__c", "A1", "new:Code__c", "B2",
        "new:Name", "Renamed", "new:Name", "Second");
    assertEquals("false", again.get(0).get("created"));
    assertEquals("true", again.get(1).get("created"));
    assertEquals("Renamed", query("SELECT Name FROM Account WHERE Code__c = 'A1'").get(0).get("Name"));
  }

  @Test
  void deletesUndeletesAndGetsDeleted() throws Exception {
    String id = run("add", "Account", "new:Name", "Gone").get(0).get("id");
    // The getDeleted window opens a minute before the delete and closes a minute after it, so the
    // delete falls inside it.
    String start = java.time.OffsetDateTime.now().minusMinutes(1).toString();
    assertEquals("true", run("delete", "Account", "id", id).get(0).get("success"));
    assertEquals(0, query("SELECT Id FROM Account").size());
    ArrayList<ResponseRecord> deleted = run("getDeleted", "Account", "startdate", start, "enddate",
        java.time.OffsetDateTime.now().plusMinutes(1).toString());
    assertEquals(id, deleted.get(0).get("id"));
    assertNotNull(deleted.get(0).get("deletedDate"));
    // The same delete operation with isUndelete set to true restores the record.
    assertEquals("true", run("delete", "Account", "id", id, "isUndelete", "true").get(0).get("success"));
    assertEquals(1, query("SELECT Id FROM Account").size());
  }

  @Test
  void rowErrorsAreThrownTogetherOrLeftInPlace() throws Exception {
    String id = run("add", "Account", "new:Name", "Kept").get(0).get("id");
    // Two bad ids surround a good one: their row errors are joined into one fault message, yet the
    // good delete is still applied.
    SoapFaultException fault = assertThrows(SoapFaultException.class,
        () -> run("delete", "Account", "id", "001BAD", "id", id, "id", "001WORSE"));
    assertEquals("INVALID_CROSS_REFERENCE_KEY:invalid cross reference id. INVALID_CROSS_REFERENCE_KEY:invalid cross reference id. ",
        fault.getMessage());
    assertEquals(0, query("SELECT Id FROM Account").size(), "the good row went through");

    // With throwsoaperrors false, row errors come back as record fields instead of being thrown.
    // The repeated undelete fails, so the record has an errors_statusCode and no id.
    ArrayList<ResponseRecord> rows = run("delete", "Account", "id", id, "isUndelete", "true", "throwsoaperrors", "false");
    assertEquals("true", rows.get(0).get("success"));
    rows = run("delete", "Account", "id", id, "isUndelete", "true", "throwsoaperrors", "false");
    assertEquals("UNDELETE_FAILED", rows.get(0).get("errors_statusCode"));
    assertNull(rows.get(0).get("id"));
  }

  @Test
  void refusesMismatchedIdsAndUnknownActions() {
    // Two ids against three new: rows are refused with the QueryException code.
    ConnectorException e = assertThrows(ConnectorException.class,
        () -> run("update", "Account", "id", "a", "id", "b", "new:Name", "x", "new:Name", "y", "new:Name", "z"));
    assertEquals("QueryException", e.getCode());
    assertTrue(e.getMessage().startsWith("The number of input rows does not match the number of input id's!"));
    // merge is not an action that performOperation accepts.
    assertEquals("Invalid action type.", assertThrows(ConnectorException.class, () -> run("merge", "Account")).getMessage());
  }

  @Test
  void closesAJob() throws Exception {
    RequestParams p = params("query", "SELECT Id FROM Account");
    connector.performOperation(p, "query", "");
    // jobUrlFor ends in a slash; dropping it gives the URL where a job is created.
    String jobs = SalesforceSoapConnector.jobUrlFor(connector.serverUrl);
    // The job is created by a direct HTTP call that carries the connector's session in the
    // X-SFDC-Session header.
    String created = HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(URI.create(jobs.substring(0, jobs.length() - 1)))
        .header("X-SFDC-Session", connector.sessionId)
        .POST(BodyPublishers.ofString("<jobInfo><operation>insert</operation><object>Account</object></jobInfo>")).build(),
        BodyHandlers.ofString()).body();
    Matcher m = Pattern.compile("<id>(\\w+)</id>").matcher(created);
    assertTrue(m.find(), created);
    assertTrue(connector.closeJob(m.group(1)).contains("<state>Closed</state>"));
    // Closing an already closed job returns the server's InvalidJobState body rather than
    // throwing.
    assertTrue(connector.closeJob(m.group(1)).contains("<exceptionCode>InvalidJobState</exceptionCode>"));
  }

  @Test
  void jobAndMetadataUrls() throws Exception {
    // The job URL keeps the host and API version segment and puts async in place of the Soap path.
    // A trailing organisation id is dropped.
    assertEquals("https://h/services/async/59.0/job/", SalesforceSoapConnector.jobUrlFor("https://h/services/Soap/c/59.0/00Dx"));
    assertEquals("https://h/services/async/59.0/job/", SalesforceSoapConnector.jobUrlFor("https://h/services/Soap/c/59.0"));
    RequestParams p = params();
    // usetoolingapi switches the header namespace to the tooling one, and metadataUrlFor maps the
    // T path segment to m.
    connection.setProperty("usetoolingapi", "true");
    assertEquals("https://h/services/Soap/m/59.0", SalesforceSoapConnector.metadataUrlFor(p, "https://h/services/Soap/T/59.0"));
    assertEquals("<SessionHeader xmlns=\"urn:tooling.soap.sforce.com\"><sessionId>{0}</sessionId></SessionHeader>",
        SalesforceSoapConnector.sessionHeaderXml(p));
    // The client name is XML-escaped inside the header.
    assertEquals("<CallOptions xmlns=\"urn:tooling.soap.sforce.com\"><client>a&amp;b</client></CallOptions>",
        SalesforceSoapConnector.callOptionsXml(p, "a&b"));
  }

  @Test
  void oauthOktaBomAndReplacementSettings() throws Exception {
    ApiConnection c = new ApiConnection();
    // With the auto scheme, OAuth is chosen only while user and password are missing. The explicit
    // OAuthJWT scheme chooses it even when they are set.
    c.setProperty("authscheme", "auto");
    c.setProperty("initiateoauth", "GETANDREFRESH");
    assertTrue(SalesforceSoapConnector.usesOAuth(c));
    c.setProperty("user", "u");
    c.setProperty("password", "p");
    assertFalse(SalesforceSoapConnector.usesOAuth(c));
    c.setProperty("authscheme", "OAuthJWT");
    assertTrue(SalesforceSoapConnector.usesOAuth(c));

    c.setProperty("authscheme", "okta");
    // hasOktaMfa finds an MFAType key nested in SSOProperties, but ignores the same word when it
    // appears only as a value.
    c.setProperty("SSOProperties", "{\"domain\":\"d\",\"opts\":{\"MFAType\":\"push\"}}");
    assertTrue(SalesforceSoapConnector.hasOktaMfa(c));
    c.setProperty("SSOProperties", "{\"domain\":\"mfatype\"}");
    assertFalse(SalesforceSoapConnector.hasOktaMfa(c));

    RequestParams p = params("decoderReplacementString", "?");
    // removeBomEnabled reads the connection property, so setting it after the params were built
    // still counts.
    assertFalse(SalesforceSoapConnector.removeBomEnabled(p));
    connection.setProperty("RemoveBOMCharacter", "true");
    assertTrue(SalesforceSoapConnector.removeBomEnabled(p));
    assertEquals("?", SalesforceSoapConnector.getDecoderReplacement(p));
  }

  @Test
  void stripsByteOrderMarksFromTheRange() {
    // stripBom drops each U+FEFF in the given range and returns the rest, so four characters with
    // two marks leave ab.
    assertEquals("ab", new String(SalesforceSoapConnector.stripBom("\uFEFFa\uFEFFb".toCharArray(), 0, 4)));
    // A mark near the end of a range that starts after 0 is counted too.
    assertEquals("bc", new String(SalesforceSoapConnector.stripBom("abc\uFEFF".toCharArray(), 1, 3)));
  }

  @Test
  void readersAndWritersUseTheReplacement() throws Exception {
    RequestParams p = params("decoderReplacementString", "[?]");
    HttpRequest request = new HttpRequest(p.getInputs(), new ConnectionInfo());
    request.setContentType("text/plain; charset=utf-8");
    // 0xFF is not valid UTF-8, so the reader puts the replacement string in its place and keeps
    // reading.
    byte[] bytes = { 'o', 'k', (byte) 0xFF, '!' };
    try (Reader r = SalesforceSoapConnector.createStreamReader(request, new InputSource(new ByteArrayInputStream(bytes)), p)) {
      char[] buf = new char[16];
      assertEquals("ok[?]!", new String(buf, 0, r.read(buf, 0, 16)));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (Writer w = SalesforceSoapConnector.createCharWriter(new OutputSink(out), p)) {
      // A lone high surrogate cannot be encoded, so the writer emits the replacement there, while
      // é encodes normally.
      w.write("x\uD800y\u00E9");
    }
    assertEquals("x[?]y\u00E9", out.toString(StandardCharsets.UTF_8));
  }

  @Test
  void configuredSessionsMaskSecretsInTheLog() {
    HttpRequest request = new HttpRequest(new ParameterList(), new ConnectionInfo());
    request.setLogger(new Logger(log));
    // Passing true is expected to force TLS 1, and the configured request masks secrets in what it
    // logs.
    SalesforceSoapConnector.configureSession(request, true);
    assertTrue(request.isForceTls1());
    // Session ids in header and XML form, and access and refresh tokens in JSON and form encoding,
    // are each replaced by four asterisks.
    request.log("info", "SessionId: abc\r\n<sessionId>abc</sessionId>{\"access_token\":\"t0k\"}&refresh_token=r1");
    assertEquals("info: SessionId: ****\r\n<sessionId>****</sessionId>{\"access_token\":\"****\"}&refresh_token=****",
        log.toString().trim());
  }

  @Test
  void encodesAttachments(@TempDir Path dir) throws Exception {
    Path file = dir.resolve("a.bin");
    Files.write(file, new byte[] { 1, 2, 3, (byte) 250 });
    // The file's four bytes come back as their Base64 text.
    assertEquals("AQID+g==", connector.decodeAttachment(params(), file.toString()));
    // The file is given as a file: URI, and for a Document its bytes become the Body.
    run("add", "Document", "file", file.toUri().toString());
    assertArrayEquals(Files.readAllBytes(file), Base64.getDecoder().decode(query("SELECT Body FROM Document").get(0).get("body")));
    // A record created from new: values keeps the file as its Body too.
    run("add", "Attachment", "new:Name", "a.bin", "file", file.toUri().toString());
    assertEquals("AQID+g==", query("SELECT Body FROM Attachment WHERE Name = 'a.bin'").get(0).get("body"));
  }

  @Test
  void flattensXmlNodesAndLoadsProcedureParameters() throws Exception {
    String xml = "<r><rec><Id>1</Id><Owner><Name>Ann</Name><Role><Title>Boss</Title></Role></Owner></rec></r>";
    RequestParams p = params();
    // The leaves under each matched node become one field each, named by joining the element path
    // with underscores, so Owner/Role/Title becomes Owner_Role_Title.
    connector.parseXmlNodes(p, new XmlNodeCursor(xml), "/r/rec");
    ResponseRecord row = p.getRecords().get(0);
    assertArrayEquals(new String[] { "Id", "Owner_Name", "Owner_Role_Title" }, row.getFieldNames());
    assertEquals("Boss", row.get("owner_role_title"));

    FieldDescription owner = new FieldDescription("OwnerName", 6);
    owner.setAttribute("other:internalname", "Owner_Name");
    // The internal name Owner_Name lets the flattened XML element be mapped back to the parameter
    // OwnerName.
    connection.addProcedure("cat", "sch", new ProcedureInfo("GetOwner", new FieldDescription[] { owner,
        new FieldDescription("Id", 6), new FieldDescription("Result", 4) }));
    connection.setProperty("catalog", "cat");
    connection.setProperty("schema", "sch");
    p = params();
    p.getCurrentRecord().setDiffMode(true);
    // With the procedure flag and name, fields are named after the matching parameters in lower
    // case, and Result, which is absent from the XML, is left out. The path selects by position
    // instead of by name.
    connector.parseXmlNodes(p, new XmlNodeCursor("<r><rec><Id>7</Id><Owner_Name>Bo</Owner_Name></rec></r>"), "/[1]/[1]", true, "GetOwner");
    row = p.getRecords().get(0);
    assertArrayEquals(new String[] { "ownername", "id" }, row.getFieldNames());
    assertEquals("Bo", row.get("OwnerName"));

    connection.setLogger(new Logger(log));
    // An unknown procedure is not thrown; the error goes to the connection's logger instead.
    connector.parseXmlNodes(params(), new XmlNodeCursor(xml), "/r/rec", true, "Missing");
    assertTrue(log.toString().contains("1: Error when listing stored procedure parameters"));
  }

  @Test
  void storesProcedureParameterRows() throws Exception {
    // A second value for the same parameter replaces the first, leaving one row that ends with the
    // value Bo.
    connector.addProcedureParameter(connection, "Name", "Ann");
    connector.addProcedureParameter(connection, "Name", "Bo");
    java.util.List<java.util.Vector<?>> rows = connection.getProcedureParamStore().getRows(ProcedureParamStore.PARAMETERS);
    assertEquals(1, rows.size());
    assertEquals(java.util.Arrays.asList("true", null, null, null, "0", null, "Name", "Bo", null), rows.get(0));
  }

  @Test
  void buildsThePassthroughCursorFromTheSessionParams() throws Exception {
    // The passthrough settings given to the operation are what buildPassthroughCursor reads later,
    // and the bindings come back in lower case.
    RequestParams p = params("passthroughoutputcols", "Id", "passthroughoutputcols", "Name", "passthroughpmbindings", "@P1",
        "query", "SELECT Id FROM Account");
    connector.performOperation(p, "query", "");
    PassthroughBuilder cursor = connector.buildPassthroughCursor();
    assertFalse(cursor.isBasicCount());
    assertArrayEquals(new String[] { "Id", "Name" }, cursor.getOutputColumns());
    assertEquals(java.util.List.of("@p1"), cursor.getParameterBindings());
    // Adding a value to the same params after the call still changes the next build, so the params
    // are read when the cursor is built.
    p.addValue("passthroughbasiccount", "true");
    assertTrue(connector.buildPassthroughCursor().isBasicCount());
  }

  @Test
  void archivedFromTheSchemaOrTheRecord() throws Exception {
    ResponseRecord record = new ResponseRecord();
    // The record has no archive flag and the schema marks no deletion, so the row is not archived.
    assertFalse(connector.isArchived(record, new SchemaInfo("Account")));
    record.put("ArchiveMode", "true");
    assertTrue(connector.isArchived(record, null));
    // A boolean IsDeleted column with Boolean.TRUE among its arguments marks the schema's table as
    // archived.
    ColumnInfo deleted = new ColumnInfo(1, null, null, "Task", null, "IsDeleted", null, 16, 1, 0, 0, false, false, false, true, true, false,
        false, Boolean.TRUE, null, null);
    assertTrue(connector.isArchived(new ResponseRecord(), new SchemaInfo(new TableInfo("Task", new ColumnInfo[] { deleted }))));
  }

  @Test
  void waitsTheGivenTime() throws Exception {
    long start = System.nanoTime();
    // The wait must last at least 120 ms, measured with the monotonic nanosecond clock.
    connector.waitMillis(120);
    assertTrue(System.nanoTime() - start >= 120_000_000L);
  }
}
