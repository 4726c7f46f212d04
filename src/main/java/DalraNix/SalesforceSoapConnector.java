/*
 * Builds, sends and parses SOAP calls to the Salesforce API over a single cached session. login
 * posts credentials and keeps the returned session id and server URL. performOperation turns add,
 * update, upsert, delete, query and getDeleted into SOAP bodies: appendFields writes one record,
 * appendRows writes one sObjects element per input row. The response is then parsed with this
 * object as the row handler, so checkRowResult can gather row failures into errorBuffer.
 * ensureSession must run before a request is built, because it creates requestBuilder, logs in
 * when needed and resets it. Static helpers supply namespaces, header XML, URL rewrites, BOM
 * stripping and stored-procedure output loading.
 */
package DalraNix;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * As a RecordHandler, the parser created in performOperation calls back into checkRowResult for
 * each parsed row, and that callback shares the error fields below.
 */
public class SalesforceSoapConnector extends BaseSoapConnector implements RecordHandler {

	/**
	 * The field is static and the constructor sets it to an empty string, so once any instance
	 * exists every reader sees an empty list.
	 */
	public static String outputDefinitions = 
				"<output name=ssl:issuer          desc='The issuer of the SSL certificate.' />"
				+ "<output name=ssl:subject         desc='The subject of the SSL certificate.' />"
				+ "<output name=ssl:effectivedate    desc='A date before which the certificate is not valid.'/>"
				+ "<output name=ssl:expirationdate   desc='A date after which the certificate is not valid.'/>"
				+ "<output name=ssl:issuer           desc='The issuer of the SSL certificate.' />"
				+ "<output name=ssl:publickey        desc='The public key of the certificate.'/>"
				+ "<output name=ssl:serialnum        desc='The serial number of the certificate encoded as a String.'/>"
				+ "<output name=ssl:status#          desc='Shows the progress of the secure connection. Only returned if &apos;showsslstatus&apos; is TRUE.'/>"
				+ "<output name=ssl:subject          desc='The subject of the SSL certificate.' />";

	/**
	 * Created lazily by login or ensureSession and reused for every call; it is reset after each
	 * request so parameters and body never carry over.
	 */
	SoapRequest requestBuilder = null; // The SOAP request object used to construct requests
	
	String unusedText = "";
	
	/**
	 * ensureSession calls login again only when this or serverUrl is empty, so once both are set
	 * later calls skip the login.
	 */
	String sessionId = ""; // SFDC Session ID value, returned from call to login() or an implied login.
	String serverUrl = ""; // SFDC 'Server URL' value, returned from call to login() or an implied login.
	/**
	 * When the login response has no metadata URL, metadataUrlFor derives one by rewriting a path
	 * segment of serverUrl.
	 */
	String metadataServerUrl = ""; // SFDC Metadata Server URL value, returned from call to login() or derived from the server URL.
	String sandbox = ""; // SFDC Sandbox value, returned from call to login() or an implied login.
	
	/**
	 * Replaced with a new builder at the start of each response parse; each failed row adds
	 * "CODE:message. " or, with no message, "CODE. ".
	 */
	StringBuilder errorBuffer = new StringBuilder(); // Collects the row error messages so a single exception
	// can report all of them.
	boolean throwSoapErrors = false; // Whether row errors (collected by checkRowResult) are thrown
	// as an Exception or left in the record set.
	boolean hasErrors = false; // Tells us if any row errors occurred during the current operation.

	private boolean ignoreBatchContent = false; // when set, XMLBatchContent is ignored on create and fields are built from parameters

	/**
	 * Calls initialize(false) on the base class after clearing the shared static output list.
	 */
	public SalesforceSoapConnector() {

		outputDefinitions = "";
		initialize(false);
	}

	/**
	 * Any auth scheme other than empty, "auto" or "basic" fails before a request is sent. A
	 * missing user or password also fails at once. Every failure path leaves errorMessage set and
	 * ends in the single throw at the bottom.
	 */
	void login(RequestParams params) throws ConnectorException {
		// Throw an exception if we can't setup one of the driver properties
		// we need to proceed
		String errorMessage = null;

		// Create our request builder now so users can override the logger
		// before login is called.
		if (this.requestBuilder == null) {
			this.requestBuilder = new SoapRequest(params);
		}


		// Read in our connection properties and parameters
		String user = params.getValue("user");
		String pass = params.getValue("password");
		String authScheme = params.getValue("authscheme");
		// The access token is appended straight after the password, so password "pw" with token
		// "tok" is sent as "pwtok".
		if (!StringUtil.isEmpty(params.getValue("accesstoken")))
			pass += params.getValue("accesstoken");

		// For example, authscheme "oauth" gives "Login failed: oauth authentication failed."
		// without any network call.
		if (!StringUtil.isEmpty(authScheme) && !StringUtil.equalsIgnoreCase("auto", authScheme) && !StringUtil.equalsIgnoreCase("basic", authScheme)) {
			errorMessage = StringUtil.format("Login failed: {0} authentication failed.", authScheme);
		} else if (!StringUtil.isEmpty(user) && !StringUtil.isEmpty(pass)) {
			requestBuilder.addParameter("username", user);
			requestBuilder.addParameter("password", pass);
			requestBuilder.setLoginRequest(true);

			requestBuilder.setOperation("login");
			requestBuilder.setNamespace(currentNamespace(params));
			requestBuilder.setUrl(params.getValue("loginurl"));

			// Adds a CallOptions header only when calloptionsclient is non-empty; it must be in
			// the headers before execute.
			applyCallOptions(params, requestBuilder, params.getValue("calloptionsclient"));

			// The response text can only be read back while keep-response is on, so it is enabled
			// just around execute and turned off right after reading.
			requestBuilder.setKeepResponse(true);
			requestBuilder.execute();

			String response = requestBuilder.getResponse();

			requestBuilder.setKeepResponse(false);
			SoapResponseParser parser = new SoapResponseParser(params);
			parser.setContentType("text/xml; charset=utf-8");
			// Keys are XPaths into the login response and values are field names in the parsed
			// record. The fault paths are mapped as well, so a SOAP fault comes back as a record
			// with errorcode set instead of as an empty result.
			Hashtable nameMapping = new Hashtable(); // Treated as XPath mapping
			nameMapping.put("/soapenv:Envelope/soapenv:Body/loginResponse/result/sessionId", "sessionid");
			nameMapping.put("/soapenv:Envelope/soapenv:Body/loginResponse/result/serverUrl", "serverUrl");
			nameMapping.put("/soapenv:Envelope/soapenv:Body/loginResponse/result/metadataServerUrl", "metadataServerUrl");
			nameMapping.put("/soapenv:Envelope/soapenv:Body/loginResponse/result/sandbox", "sandbox");
			nameMapping.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultcode", "errorcode");
			nameMapping.put("/soapenv:Envelope/soapenv:Body/soapenv:Fault/faultstring", "exceptionMessage");
			nameMapping.put("/soapenv:Envelope/soapenv:Body/loginResponse/result/userInfo/organizationId", "organizationId");
			nameMapping.put("/soapenv:Envelope/soapenv:Body/loginResponse/result/userInfo/organizationName", "organizationName");

			parser.setMapping(nameMapping, new ArrayList<String>(), false);
			parser.parse(response);

			// Process the results
			ArrayList<ResponseRecord> rows = parser.getRecords();
			// Only the first record is read. No records at all means none of the mapped paths
			// matched, which is reported as a login URL problem.
			if (rows.size() > 0) {
				ResponseRecord rec = rows.get(0);
				if (rec.get("errorcode") != null) {
					errorMessage = rec.get("exceptionMessage");
				} else {
					this.serverUrl = rec.get("serverurl");
					this.sessionId = rec.get("sessionid");
					this.sandbox = rec.get("sandbox");
					// coalesce keeps the server-supplied metadata URL when present, otherwise the
					// derived one.
					this.metadataServerUrl = StringUtil.coalesce(rec.get("metadataServerUrl"), metadataUrlFor(params, serverUrl));

					// The organization id and name are written onto the connection's properties so
					// they outlive this connector's fields.
					ConnectionInfo connInfo = ((ApiConnection) params.getObject("connection")).getConnectionInfo();
					ConnectionUtil.setProperty(connInfo, "_sforganizationid", rec.get("organizationId"));
					ConnectionUtil.setProperty(connInfo, "_sforganizationname", rec.get("organizationName"));
				}
			} else {
				errorMessage = "Unable to login. Please check the Login Url.";
			}

			// Logger and timeout are copied off the builder before reset, which clears it for the
			// next request.
			this.logger = this.requestBuilder.getLogger();
			this.timeout = this.requestBuilder.getTimeout();
			this.requestBuilder.reset(); // Reset for next request.
		} else {
			// Bail out. Can't issue a request if we don't have some basic criteria
			errorMessage = "Login failed: You must provide a user and password to login.";
		}

		// If there was a login problem, throw an exception so the process
		// is aborted.
		if (errorMessage != null) {
			// Raised for every login failure: bad scheme, missing credentials, SOAP fault or empty
			// response.
			throw Errors.create("LoginException", errorMessage, new Object[0]);
		}
	}

	/**
	 * Session setup runs first, even when the operation turns out to be invalid. When soapbody is
	 * given, the body is used verbatim and each branch skips building its operation and fields,
	 * but still sets the result XPath used for parsing.
	 */
	public void performOperation(RequestParams params, String operation, String object) throws ConnectorException {
		ensureSession(params);

		// Specify our namespace for request objects
		this.requestBuilder.setNamespace(currentNamespace(params));

		// Drop the soapaction
		this.requestBuilder.setSoapAction("");
		this.requestBuilder.setUrl(this.serverUrl);

		// Bind our session header.
		this.requestBuilder.setSessionId(this.sessionId);

		
		boolean batchInput = false;
		
		String completionXPath = "";

		boolean hasNewValues = false;
		// Do the SOAP request - there are a lot of formats to go through here.
		String inputText = params.getValue("soapbody");

		// A raw soapbody replaces the generated body; the branches below test inputText for the
		// same value.
		if (!StringUtil.isEmpty(params.getValue("soapbody"))) {
			this.requestBuilder.setBody(params.getValue("soapbody"));
		}
		
		// If we have bulk input sets, we need to define a batchContent parameter
		// that has an SObject for each row.
		if (operation.equals("add")) {
			
			// Check for empty new values

			if (StringUtil.isEmpty(inputText)) {

				hasNewValues = false;
				// The scan looks for any new:* input with at least one value; one such input is
				// enough to switch to multi-row mode through appendRows.
				String[] newParams = params.getInputs().findNames("new:*");
				for (int x = 0; x < newParams.length; x++) {
					if (params.getCount(newParams[x]) > 0) {
						hasNewValues = true;
						break;
					}

				}

				this.requestBuilder.setOperation("create");

				// If we are creating a single record, use fields on the parameters
				if (hasNewValues) {
					this.appendRows(params, object);
				} else {
					// With no new:* values, the XMLBatchContent text is appended verbatim unless
					// it is empty or ignoreBatchContent is set, in which case appendFields builds
					// the record.
					if (StringUtil.isEmpty(params.getValue("XMLBatchContent")) || ignoreBatchContent) { 
						appendFields(params, object);
					} else {
						inputText = params.getValue("XMLBatchContent");
						this.requestBuilder.appendBody(inputText);
					}

				}
			}
			// Each branch fixes where result records sit in its response; parseRecords later uses
			// it as the per-row path.
			completionXPath = "/soapenv:Envelope/soapenv:Body/createResponse/result";
			
		} else if (operation.equals("update")) {
			if (StringUtil.isEmpty(inputText)) {
				this.requestBuilder.setOperation("update");

				// If we are updating a single record, use fields on the parameters
				if (params.getCount("id") == 1) {
					this.requestBuilder.appendBody("<ns:Id>" + StringUtil.escapeXml(params.getValue("id")) + "</ns:Id>");
					this.appendFields(params, object);
				} else {
					batchInput = true;
					this.appendRows(params, object);
				}
			}
			completionXPath = "/soapenv:Envelope/soapenv:Body/updateResponse/result";
			
		} else if (operation.equals("upsert")) {

			// Check for empty new values
			if (StringUtil.isEmpty(inputText)) {
				hasNewValues = false;
				String[] newParams = params.getInputs().findNames("new:*");
				for (int x = 0; x < newParams.length; x++) {
					if (params.getCount(newParams[x]) > 0) {
						hasNewValues = true;
						break;
					}

				}

				this.requestBuilder.setOperation("upsert");
				// The external id column names the field Salesforce matches on to choose between
				// insert and update.
				this.requestBuilder.insertParameter("externalIDFieldName", params.getValue("externalidcolumn"));

				// If we are creating a single record, use fields on the parameters
				if (hasNewValues) {
					this.appendRows(params, object);
				} else {
					this.appendFields(params, object);
				}
			}
			completionXPath = "/soapenv:Envelope/soapenv:Body/upsertResponse/result";
			
		} else if (operation.equals("delete")) {

			// The same branch serves undelete; the flag selects both the operation name and the
			// response path (see the override further down).
			boolean isUndelete = StringUtil.toBoolean(params.getValue("isUndelete"), false);

			// Check for empty new values
			if (StringUtil.isEmpty(inputText)) {

				this.requestBuilder.setOperation(isUndelete ? "undelete" : "delete");

				// One ids parameter is added per id value, so three ids produce three ids elements
				// in the request.
				for (int x = 0; x < params.getCount("id"); x++) {
					this.requestBuilder.addParameter("ids", params.getValueAt("id", x));

				}

				if (params.getCount("id") > 1) {
					batchInput = true;
				}
				
			}
			completionXPath = "/soapenv:Envelope/soapenv:Body/deleteResponse/result";
			
			if (isUndelete) {
				completionXPath = "/soapenv:Envelope/soapenv:Body/undeleteResponse/result";
			}
		} else if (operation.equals("query")) {

			if (StringUtil.isEmpty(inputText)) {
				this.requestBuilder.setOperation("query");
				// batchsize goes into a QueryOptions header appended to any headers already
				// present, before the body is completed.
				if (!StringUtil.isEmpty(params.getValue("batchsize"))) {

					String qOptions = this.requestBuilder.getHeaders();
					qOptions += "<QueryOptions><batchSize>" + StringUtil.escapeXml(params.getValue("batchsize")) + "</batchSize></QueryOptions>";

					this.requestBuilder.setHeaders(qOptions);
				}

				this.requestBuilder.addParameter("queryString", params.getValue("query"));
			}
			completionXPath = "/soapenv:Envelope/soapenv:Body/queryResponse/result/records";
			
		}
		
		 else if (operation.equals("getDeleted")) {
			if (StringUtil.isEmpty(inputText)) {
				this.requestBuilder.setOperation("getDeleted");
				// The object name is sent as the type to scan; start and end dates are passed as
				// given, without checks.
				this.requestBuilder.addParameter("sObjectType", object);
				this.requestBuilder.addParameter("startDate", params.getValue("startdate"));
				this.requestBuilder.addParameter("endDate", params.getValue("enddate"));
			}
			completionXPath = "/soapenv:Envelope/soapenv:Body/getDeletedResponse/result/deletedRecords";
		} else {
			// Any operation name not matched above ends here, after the session was already set
			// up.
			throw Errors.create("SoapException", "Invalid action type.", new Object[0]);
		}
		// The body is closed with the namespace first, because the comment below requires headers
		// to be added only after the body is built.
		this.requestBuilder.completeBody(currentNamespace(params));

		// Note: Headers need to be added AFTER body is built.

		String headers = this.requestBuilder.getHeaders();
		// The session header template holds a {0} placeholder rather than the id itself; the id is
		// handed to the builder separately on the line before.
		this.requestBuilder.setSessionId(sessionId);
		headers += sessionHeaderXml(params);

		// The header is added only when AllOrNone parses as true; "false" or an unparseable value
		// adds nothing.
		if (!StringUtil.isEmpty(params.getValue("AllOrNone"))) {

			if (StringUtil.toBoolean(params.getValue("AllOrNone"), false) == true) {
				headers += "<AllOrNoneHeader><allOrNone>" + StringUtil.toBoolean(params.getValue("AllOrNone"), false) + "</allOrNone></AllOrNoneHeader>";
			}
		}

		if (!StringUtil.isEmpty(params.getValue("calloptionsclient"))) {
			headers += callOptionsXml(params, params.getValue("calloptionsclient"));
		}

		this.requestBuilder.setHeaders(headers);

		this.requestBuilder.setKeepResponse(true);
		this.requestBuilder.execute();

		String response = this.requestBuilder.getResponse();

		this.requestBuilder.setKeepResponse(false);
		// Error state is cleared before parsing so failures from an earlier call on this instance
		// cannot leak into this one.
		this.errorBuffer = new StringBuilder();
		this.hasErrors = false;
		// Row errors are thrown by default; only an explicit false value keeps failed rows out of
		// the exception.
		this.throwSoapErrors = StringUtil.toBoolean(params.getValue("throwsoaperrors"), true);

		SoapResponseParser parser = new SoapResponseParser(params);
		parser.setContentType("text/xml; charset=utf-8");
		// Registering this object as handler routes every parsed row through checkRowResult, which
		// decides whether the row is committed.
		parser.setHandler(this); // Note: errorBuffer is filled through checkRowResult while parsing

		// Parsing finishes for all rows before the check below, so the exception lists every
		// failed row, not just the first.
		parser.parseRecords(response, null, completionXPath, true);
		
		// For row-based updates, provide an exception with all the relevant error rows and abort
		if (this.hasErrors && this.throwSoapErrors)
			throw new SoapFaultException(this.errorBuffer.toString());
		
		// Same housekeeping as at the end of login: copy logger and timeout, then reset the
		// builder.
		this.logger = this.requestBuilder.getLogger();
		this.timeout = this.requestBuilder.getTimeout();
		this.requestBuilder.reset(); // Reset for next request.
	}

	
	/**
	 * Left empty because rows are committed or rejected one by one in checkRowResult.
	 */
	@Override
	public void onResults(ArrayList<ResponseRecord> rows) throws ConnectorException {
		// Rows are handled one at a time in checkRowResult.
	}
	
	// Called on each row for row-based SOAP errors.
	// we don't abort immediately upon getting an error - we first should get all the error messages and
	// then generate a single Exception containing them all.
	@Override
	public void checkRowResult(RequestParams params) throws ConnectorException
	{
		// A row counts as failed only when it has an errors status code, errors are being thrown,
		// and success is not true (a missing success value also counts as failed). Failed rows are
		// never committed. When throwSoapErrors is false, every row is committed, including failed
		// ones.
		ResponseRecord rec = params.getCurrentRecord();
		String errorCode = rec.get("errors_statuscode");
		if (errorCode != null && this.throwSoapErrors) {
			if (StringUtil.toBoolean(rec.get("success"), false) == false) {
				this.hasErrors = true;
				this.errorBuffer.append(errorCode);
				String errorMessage = rec.get("errors_message");
				// Example: code "INVALID_FIELD" with message "bad" appends "INVALID_FIELD:bad. ";
				// with an empty message it appends "INVALID_FIELD. ".
				if (!StringUtil.isEmpty(errorMessage))
					this.errorBuffer.append(":").append(errorMessage);
				
				this.errorBuffer.append(". ");
			} else
				params.commitRecord();
		} else
			params.commitRecord();
		
	}

	/**
	 * Writes one record inside an sObjects wrapper typed as the given object. substring(4) drops
	 * the "new:" prefix to get the field name.
	 */
	public void appendFields(RequestParams params, String object) throws ConnectorException {
		this.requestBuilder.setWrapper("sObjects", "xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:" + object + "' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'");

		String[] newParams = StringUtil.normalize(params.getInputs().findNames("new:*"));
		for (int x = 0; x < newParams.length; x++) {
			String name = newParams[x];
			// An empty value becomes a fieldsToNull entry, which clears the field instead of
			// leaving it out.
			if (StringUtil.isEmpty(params.getValue(name))) {
				this.requestBuilder.appendBody("<ns:fieldsToNull>" + StringUtil.toXmlName(name.substring(4)) + "</ns:fieldsToNull>");
			} else {
				// Names ending in __r are inserted unescaped so nested relationship XML passes
				// through. Other values are escaped, so "A&B" for new:Name becomes
				// <ns:Name>A&amp;B</ns:Name>.
				this.requestBuilder.appendBody("<ns:" + StringUtil.toXmlName(name.substring(4)) + ">" + (name.endsWith("__r") ? params.getValue(name) : StringUtil.escapeXml(params.getValue(name))) + "</ns:"
						+ StringUtil.toXmlName(name.substring(4)) + ">");
			}
		}
		// The four polymorphic inputs are read by the same index, so each relationship element
		// needs a value, type and external field name at that position.
		int polyCount = params.getInputs().getCount("polymorphicRelationshipName");
		for (int x = 0; x < polyCount; x++) {
			String relationshipName = params.getInputs().getValueAt("polymorphicRelationshipName", x);
			String externalId = params.getInputs().getValueAt("polymorphicFieldValue", x);
			String objectType = params.getInputs().getValueAt("polymorphicFieldType", x);
			String externalFieldName = params.getInputs().getValueAt("polymorphicExternalFieldName", x);
			this.requestBuilder.appendBody("<ns:" + StringUtil.toXmlName(relationshipName) + " xsi:type='ns:" + StringUtil.toXmlName(objectType) + "'> <ns:" + StringUtil.toXmlName(externalFieldName) + ">" + StringUtil.escapeXml(externalId) + "</ns:" + StringUtil.toXmlName(externalFieldName) + "></ns:" + StringUtil.toXmlName(relationshipName)
					+ ">");
		}
		// fileData takes priority and is inserted as is; a file path is used only when fileData is
		// empty, and goes through decodeAttachment.
		if(StringUtil.isEmpty(params.getValue("fileData"))) {
			if ( !StringUtil.isEmpty(params.getValue("file"))){
				this.requestBuilder.appendBody("<ns:Body>" + decodeAttachment(params, params.getValue("file")) + "</ns:Body>");
			}
		}
		else {
			this.requestBuilder.appendBody("<ns:Body>" + params.getValue("fileData") + "</ns:Body>");
		}

	}

	/**
	 * Builds one sObjects element per row, where the row count is the largest value count among
	 * the new:* inputs. Example: new:Name with 3 values and new:City with 2 gives 3 rows, and the
	 * third row has no City element.
	 */
	public void appendRows(RequestParams params, String object) throws ConnectorException {

		String[] newParams = params.getInputs().findNames("new:*");
		boolean[] isRelation = new boolean[newParams.length];
		int rowCount = 0;

		for (int x = 0; x < newParams.length; x++) {
			if (params.getCount(newParams[x]) > rowCount) {
				rowCount = params.getCount(newParams[x]);
			}
			// Both suffixes mark a relationship whose value is inserted without escaping.
			isRelation[x] = newParams[x].endsWith("__r") || newParams[x].endsWith("@cdata_relation");
		}

		boolean hasId = false;

		// Ids are written only when there are more than one and they match the row count. A single
		// id or none writes no Id elements, and a different multi-id count throws. Example: 3 rows
		// with 2 ids is rejected.
		if (params.getCount("id") > 1 && params.getCount("id") == rowCount) {
			hasId = true;
		} else if (params.getCount("id") > 1 && params.getCount("id") != rowCount) {
			throw Errors.create("QueryException", "The number of input rows does not match the number of input id's! Please make sure that there is an id for each updated row.", new Object[0]);
		}

		// The file's body, read once, goes inside each record.
		String fileBody = "";
		// The attachment body is read and encoded once, then the same text is appended to every
		// row.
		if(StringUtil.isEmpty(params.getValue("fileData"))) {
			if ( ! StringUtil.isEmpty(params.getValue("file") ) ) 
				fileBody = "<ns:Body>" + decodeAttachment(params, params.getValue("file")) + "</ns:Body>";

		}
		else {
			fileBody = "<ns:Body>" + params.getValue("fileData") + "</ns:Body>";
			
		}

		for (int x = 0; x < rowCount; x++) {

			// Each row writes its own opening and closing sObjects tags here, instead of using the
			// wrapper that appendFields sets.
			this.requestBuilder.appendBody("<sObjects xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xsi:type='ns:" + object + "' xmlns:ns='urn:sobject.enterprise.soap.sforce.com'>");

			if (hasId) {
				this.requestBuilder.appendBody("<ns:Id>" + StringUtil.escapeXml(params.getValueAt("id", x)) + "</ns:Id>");
			}

			for (int i = 0; i < newParams.length; i++) {
				if (params.getCount(newParams[i]) > x) {

					String name = newParams[i];
					String paramValue = params.getValueAt(name, x);

					// An empty value nulls the field only when the matching null:<field> input at
					// the same row index is exactly "true"; otherwise the field is omitted from
					// that row.
					if (StringUtil.isEmpty(paramValue)) {
						if (params.getCount("null:" + name.substring(4)) > x) {
							if (!StringUtil.isEmpty(params.getValueAt("null:" + name.substring(4), x))) {
								if (params.getValueAt("null:" + name.substring(4), x).equals("true")) {
									this.requestBuilder.appendBody("<ns:fieldsToNull>" + StringUtil.toXmlName(name.substring(4)) + "</ns:fieldsToNull>");
								}
							}
						}
					} else {

						// The marker suffix is dropped from the element name:
						// "new:Owner__r@cdata_relation" becomes "new:Owner__r", and the element is
						// built from "Owner__r".
						if (isRelation[i] && newParams[i].endsWith("@cdata_relation")) {
							name = newParams[i].substring(0, newParams[i].indexOf("@cdata_relation"));
						}

						this.requestBuilder.appendBody("<ns:" + StringUtil.toXmlName(name.substring(4)) + ">" + (isRelation[i] ? paramValue : StringUtil.escapeXml(paramValue)) + "</ns:" + StringUtil.toXmlName(name.substring(4))
								+ ">");
					}
				}
			}

			// The polymorphic elements do not depend on the row index, so identical elements are
			// repeated in every row.
			int polyCount = params.getInputs().getCount("polymorphicRelationshipName");
			for (int i = 0; i < polyCount; i++) {
				String relationshipName = params.getInputs().getValueAt("polymorphicRelationshipName", i);
				String externalId = params.getInputs().getValueAt("polymorphicFieldValue", i);
				String objectType = params.getInputs().getValueAt("polymorphicFieldType", i);
				String externalFieldName = params.getInputs().getValueAt("polymorphicExternalFieldName", i);
				this.requestBuilder.appendBody("<ns:" + StringUtil.toXmlName(relationshipName) + " xsi:type='ns:" + StringUtil.toXmlName(objectType) + "'> <ns:" + StringUtil.toXmlName(externalFieldName) + ">" + StringUtil.escapeXml(externalId) + "</ns:" + StringUtil.toXmlName(externalFieldName) + "></ns:" + StringUtil.toXmlName(relationshipName)
						+ ">");
			}

			this.requestBuilder.appendBody(fileBody);
			this.requestBuilder.appendBody("</sObjects>");
		}
		
	}

	
	/**
	 * Appends a CallOptions header to the builder's existing headers; an empty client leaves the
	 * headers unchanged.
	 */
	public void applyCallOptions(RequestParams params, SoapRequest requestBuilder, String client) throws ConnectorException {
		if (!StringUtil.isEmpty(client)) {
			String headers = requestBuilder.getHeaders();
			headers += callOptionsXml(params, client);
			requestBuilder.setHeaders(headers);
		}
	}
	
	/**
	 * Picks the tooling namespace when true and the enterprise namespace otherwise; headers, the
	 * login request and body completion all use this choice.
	 */
	public static String namespaceFor(boolean useToolingAPI) throws ConnectorException {
		return useToolingAPI ? "urn:tooling.soap.sforce.com" : "urn:enterprise.soap.sforce.com";
	}
	
	/**
	 * Reads usetoolingapi from the connection, defaulting to false.
	 */
	public static String currentNamespace(RequestParams params) throws ConnectorException {
		return namespaceFor(((ApiConnection) params.getObject("connection")).getBooleanProperty("usetoolingapi", false));
	}	
	
	/**
	 * The {0} placeholder stays in the returned text; the session id itself is not put in here.
	 */
	public static String sessionHeaderXml(RequestParams params) throws ConnectorException {
		return "<SessionHeader xmlns=\"" + currentNamespace(params) + "\"><sessionId>{0}</sessionId></SessionHeader>";
	}
	
	/**
	 * The client value is XML-escaped before being placed in the header.
	 */
	public static String callOptionsXml(RequestParams params, String client) throws ConnectorException {
		return "<CallOptions xmlns=\"" + currentNamespace(params) + "\"><client>" + StringUtil.escapeXml(client) + "</client></CallOptions>";
	}
	
	/**
	 * Example: with the tooling API a path segment "/T/" becomes "/m/", otherwise "/c/" becomes
	 * "/m/"; a URL without the segment is returned with nothing replaced.
	 */
	public static String metadataUrlFor(RequestParams params, String serverUrl) throws ConnectorException {
		return ((ApiConnection) params.getObject("connection")).getBooleanProperty("usetoolingapi", false) ? StringUtil.replace(serverUrl, "/T/", "/m/") : StringUtil.replace(serverUrl, "/c/", "/m/"); 
	}
	
	/**
	 * Any exception from the lookup is swallowed and gives null.
	 */
	public static String getDecoderReplacement(RequestParams params) {
		String replacement = null;
		try {
			replacement = params.getValue("decoderReplacementString");
		} catch (Exception err) {
		}

		return replacement;
	}


	/**
	 * True for the listed OAuth-style schemes, or for "auto" when initiateoauth is set and either
	 * user or password is missing.
	 */
	public static boolean usesOAuth(ApiConnection connection) throws ConnectorException {
		String authScheme = connection.getProperty("authscheme");
		return StringUtil.equalsIgnoreCase(authScheme, "oauth") || StringUtil.equalsIgnoreCase(authScheme, "oauthpassword") || StringUtil.equalsIgnoreCase(authScheme, "oauthjwt") || StringUtil.equalsIgnoreCase(authScheme, "azuread") || StringUtil.equalsIgnoreCase(authScheme, "oauthpkce") || (StringUtil.equalsIgnoreCase(authScheme, "auto") && !StringUtil.isEmpty(connection.getProperty("initiateoauth")) && (StringUtil.isEmpty(connection.getProperty("user")) || StringUtil.isEmpty(connection.getProperty("password"))));
	}

	/**
	 * Defaults to false when the connection or property lookup throws.
	 */
	public static boolean removeBomEnabled(RequestParams params) {
		boolean result = false;

		try {
			result = ((ApiConnection) params.getObject("connection")).getBooleanProperty("RemoveBOMCharacter", false);
		} catch (Exception err) {
		}
		;

		return result;
	}

	public static StreamReader createStreamReader(HttpRequest request, InputSource is, RequestParams params) throws ConnectorException {

		return new StreamReader(request, is, getDecoderReplacement(params));
	}

	/**
	 * Writes UTF-8 through a 4096-sized buffer using the configured decoder replacement, which may
	 * be null.
	 */
	public static CharStreamWriter createCharWriter(OutputSink os, RequestParams params) {
		return new CharStreamWriter(4096, "utf-8", getDecoderReplacement(params), os);
	}

	// Removes all byte order mark characters from the given range.
	public static char[] stripBom(char[] input, int offset, int length) {
		// The first pass counts U+FEFF characters so the output can be sized exactly. Example:
		// length 5 with one such character gives a new 4-char array starting at index 0. When none
		// are found the original array is returned, so callers must keep applying offset and
		// length to it.
		int count = 0;
		for (int x = 0; x < length; x++) {
			if (input[x + offset] == (char) 65279) {
				count++;
			}
		}

		if (count > 0) {
			char[] output = new char[length - count];

			int y = 0;

			for (int x = 0; x < length; x++) {
				if (input[x + offset] != (char) 65279) {
					output[y] = input[x + offset];
					y++;
				}
			}

			return output;
		} else {
			return input;
		}
	}

	/*
	 * MFA validation for direct OKTA authentication
	 */
	public static boolean hasOktaMfa(ConnectionSettings connectionSettings) {
		// True only when the scheme is "okta" and the SSOProperties JSON has any token named
		// mfatype. A parse exception stops the scan and keeps whatever result was reached so far.
		boolean result = false;
		if (StringUtil.equalsIgnoreCase(connectionSettings.getProperty("authscheme"), "okta") && !StringUtil.isEmpty(connectionSettings.getProperty("SSOProperties"))) {

			String ssoProperties = connectionSettings.getProperty("SSOProperties");

			JsonTokenizer tokenizer;

			try {
				tokenizer = new JsonTokenizer(ssoProperties);
				JsonToken jsonToken;
				while ((jsonToken = tokenizer.nextToken()) != null) {
					if (jsonToken.name != null && StringUtil.equalsIgnoreCase(jsonToken.name, "mfatype")) {
						result = true;
					}
				}
			} catch (Exception err) {
			}
		}
		return result;
	}

	public String decodeAttachment(RequestParams params, String file) throws ConnectorException {

		// Loads the file's bytes, passes them through a ByteEncoder in mode 1, and returns the
		// encoded bytes read as UTF-8 text; the UTF-8 catch cannot fire on a standard JVM.
		byte results[] = ContentLoader.loadBytes(params, file, 2);
		String newContent = "";

		ByteEncoder enc = new ByteEncoder();
		enc.begin();
		enc.setMode(1);
		enc.write(results);
		enc.end();

		results = enc.toByteArray();

		try {
			newContent = new String(results, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}

		return newContent;
	}

	/**
	 * Sleeps in 50 ms steps until the deadline, so the wait can run up to one step past millis;
	 * zero or negative returns at once.
	 */
	public void waitMillis(int millis) throws ConnectorException {
		long now = System.currentTimeMillis();
		long endBy = now + millis;

		while (System.currentTimeMillis() < endBy) {
			StringUtil.sleep(this, 50, true);
		}
	}

	/**
	 * Posts a jobInfo with state Closed to the async job URL for jobId and returns the response
	 * text. It needs requestParams and uses the session from ensureSession, and the exchange is
	 * closed even when the post or read throws.
	 */
	public String closeJob(String jobId) throws ConnectorException {

		ensureSession(requestParams);
		HttpRequest request = new HttpRequest(requestParams.getInputs(), ConnectionUtil.getHttpOptions(requestParams));

		String url = jobUrlFor(serverUrl) + jobId;
		request.setContentType("application/xml; charset=UTF-8");
		request.setHeader("X-SFDC-Session", sessionId);
		request.setUrl(url);
		request.setLogger(((Logger) requestParams.getObject("logger")));

		HttpExchange exchange = new HttpExchange(request);

		String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">" + "<state>Closed</state>" + "</jobInfo>";

		try {
			exchange.post(body);
			ResponseReader reader = new ResponseReader();
			return reader.readString(exchange);

		} finally {
			exchange.close();
		}

	}
	
	/**
	 * Enables secret masking so the SessionId header and value, plus access and refresh tokens,
	 * are hidden in logged traffic.
	 */
	protected static void configureSession(HttpRequest request, boolean forceTLSv1) {
		if (forceTLSv1)
			request.setForceTls1(true);		
		request.setMaskSecrets(true);
		request.getMaskedHeaders().add("SessionId");
		request.getMaskedValues().add("SessionId");
		// Also hide access tokens
		request.getMaskedValues().add("access_token");
		request.getMaskedValues().add("refresh_token");
	} 
	
	/**
	 * Stores params for later use by closeJob and buildPassthroughCursor. Caller-supplied
	 * serverurl and sessionid override the cached session with no login. Otherwise login runs only
	 * when the cached values are empty.
	 */
	protected void ensureSession(RequestParams params) throws ConnectorException {
		this.requestParams = params;
		if (this.requestBuilder == null) {
			this.requestBuilder = new SoapRequest(params);
		}
		
		// Call login if we don't have session information.
		if (StringUtil.isEmpty(params.getValue("serverurl")) || StringUtil.isEmpty(params.getValue("sessionid"))) {
			if (StringUtil.isEmpty(this.sessionId) || StringUtil.isEmpty(this.serverUrl)) {
				login(params);
			}
		} else {
			this.serverUrl = params.getValue("serverurl");
			this.sessionId = params.getValue("sessionid");
			this.sandbox = params.getValue("sandbox");
		}
		
		// Reset runs on every path so the builder starts clean before performOperation fills it.
		this.requestBuilder.reset();
	}
	
	/**
	 * Uses the stored requestParams, so ensureSession must have run first. Basic-count mode skips
	 * column and binding setup; otherwise output columns are copied in order and parameter
	 * bindings are lowercased.
	 */
	protected PassthroughBuilder buildPassthroughCursor() throws ConnectorException {
		PassthroughBuilder result = new PassthroughBuilder(requestParams);
		if (StringUtil.toBoolean(requestParams.getValue("passthroughbasiccount"), false)) {
			result.setBasicCount();
		} else {
			String[] outputs = new String[requestParams.getCount("passthroughoutputcols")];
			for (int x = 0; x < outputs.length; x++) 
				outputs[x] = requestParams.getValueAt("passthroughoutputcols",  x);
			result.setOutputColumns(outputs);
			
			int inputCount = requestParams.getCount("passthroughpmbindings");
			if (inputCount > 0) {
				ArrayList<String> inputs = new ArrayList<String>();
				for (int x = 0; x < inputCount; x++)
				{
					inputs.add(requestParams.getValueAt("passthroughpmbindings", x).toLowerCase());
				}
				
				result.setParameterBindings(inputs);
				
			}
		}
		
		return result;
	}

	// Translate /services/soap URL into /services/async URL
	protected static String jobUrlFor(String serverUrl) {
		// Example: "X/Soap/c/V/O" becomes "X/async/V/job/", and "X/Soap/c/V" (nothing after the
		// version) also gives "X/async/V/job/". Both "/Soap/" and "/c/" must be present in the
		// URL.
		boolean hasOrgId = serverUrl.indexOf("/c/") + 3 < serverUrl.lastIndexOf("/");
		return serverUrl.substring(0, serverUrl.indexOf("/Soap/")) + "/async/" + (hasOrgId ? serverUrl.substring(serverUrl.indexOf("/c/") + 3, serverUrl.lastIndexOf("/")) : serverUrl.substring(serverUrl.indexOf("/c/") + 3)) + "/job/";
	}
	
	protected void parseXmlNodes(RequestParams params, XmlNodeCursor nodes, String prefix) throws ConnectorException {
		parseXmlNodes(params, nodes, prefix, prefix, "", true, "");
	}
	
	protected void parseXmlNodes(RequestParams params, XmlNodeCursor nodes, String prefix, boolean flushRecord, String routineName) throws ConnectorException {
		parseXmlNodes(params, nodes, prefix, prefix, "", flushRecord, routineName);
	}
	
	
	/**
	 * Recursively flattens an XML subtree into output fields. Leaf nodes become outputs named
	 * namePrefix plus node name; a compound child whose cursor path ends at or after the last
	 * slash position of rootPrefix adds its name and "_" to the prefix, so City under Address is
	 * output as "Address_City".
	 */
	protected void parseXmlNodes(RequestParams params, XmlNodeCursor nodes, String prefix, String rootPrefix, String namePrefix, boolean flushRecord, String routineName) throws ConnectorException {
		nodes.moveTo(prefix);

		boolean sameLevel = nodes.getPath().lastIndexOf("/") >= rootPrefix.lastIndexOf("/");

		int nodeCount = nodes.getChildCount();
		for (int x = 0; x < nodeCount; x++) {
			// Children are addressed by 1-based position under prefix.
			nodes.moveTo(prefix + "/[" + (x + 1) + "]");

			// If the node has sub-nodes assume it's a compound node and keep drilling down.
			// otherwise, output the record field.
			if (nodes.getChildCount() > 0) {

				String childNamePrefix = namePrefix;
				if (sameLevel) {
					childNamePrefix += nodes.getName() + "_";
				}
				parseXmlNodes(params, nodes, prefix + "/[" + (x + 1) + "]", rootPrefix, childNamePrefix, flushRecord, routineName);
			} else {
				params.setOutput(namePrefix + nodes.getName(), nodes.getText());
			}
			// The recursive call leaves the cursor inside the child, so it is moved back to the
			// parent before the next sibling is visited.
			nodes.moveTo(prefix);
		}
		
		// The routine parameters are loaded in every call, recursive ones included, because
		// routineName is passed down unchanged.
		if (!StringUtil.isEmpty(routineName)) {
			loadProcedureParams(params, null, routineName);
		}
		

		// A record is committed only when the cursor's last slash position matches rootPrefix's
		// and flushRecord is set, so nested calls do not commit partial rows.
		if (nodes.getPath().lastIndexOf("/") == rootPrefix.lastIndexOf("/") && flushRecord) {
			params.commitRecord();
		}
	}
	
	/**
	 * Moves the current record's fields into the input record, clears the current record, then
	 * outputs each routine parameter of kind 6 from the input record. Any exception is logged at
	 * level 1 and swallowed.
	 */
	public static void loadProcedureParams(RequestParams params, ApiConnection connection, String routineName) throws ConnectorException {
		try {
			if (connection == null) {
				connection = (ApiConnection) params.getObject("connection");
			}

			ResponseRecord input = params.getInputRecord();
			ResponseRecord target = params.getCurrentRecord();
			boolean isDiff = target.isDiffMode();

			// Copy the current record into the input record.
			input.setDiffMode(isDiff);
			StringUtil.copyFields(target, input, false);

			// iterate through the stored routine parameters
			FieldDescription[] parameters = connection.getProcedureParameters(connection.getCatalog(), connection.getSchema(), routineName).getFields();

			target.removeFields("*");
			// In diff mode the field map and field order are also replaced with empty ones, so no
			// earlier field survives the clear.
			if (isDiff) {
				params.getCurrentRecord().setFieldMap(new HashMap());
				params.getCurrentRecord().setFieldOrder(new Vector());
			}

			for (int x = 0; x < parameters.length; x++) {
				if (parameters[x].getKind() == 6) {
					String name = parameters[x].getName().toLowerCase();
					String alias = parameters[x].getAttribute("other:internalname");

					// If this parameter has an internal name, try that first. Fall back to the original name.
					if (!StringUtil.isEmpty(alias) && !StringUtil.isEmpty(input.get(alias))) {
						params.setOutput(name, input.get(alias));
					} else {
						params.setOutput(name, input.get(name));
					}

				}
			}
		} catch (Exception e) {
			connection.log("Error when listing stored procedure parameters", 1);
		}
	}

	
	/**
	 * Clears the parameters table if it exists, or creates it, then stores one nine-value row with
	 * column and newValue in the seventh and eighth slots; any exception is silently ignored.
	 */
	protected void addProcedureParameter(ApiConnection connection, String column, String newValue) {
		try {
			ProcedureParamStore procStore = connection.getProcedureParamStore();
			if (procStore.hasTable(ProcedureParamStore.PARAMETERS)) {
				procStore.clearTable(ProcedureParamStore.PARAMETERS);
			} else {
				procStore.createTable();
			}

			Vector row = new Vector();

			row.add("true");
			row.add(null);
			row.add(null);
			row.add(null);
			row.add("0");
			row.add(null);
			row.add(column);
			row.add(newValue);
			row.add(null);

			procStore.addRow(ProcedureParamStore.PARAMETERS, row);
		} catch (Exception err) {

		}

	}

	
	/**
	 * Checks the schema's isdeleted column first, then isarchived, and finally the record's
	 * ArchiveMode value; any true result wins.
	 */
	protected boolean isArchived(ResponseRecord record, SchemaInfo schema) throws ConnectorException {
		boolean result = false;
		
		if(schema != null && schema.getTable().getColumns() != null) {
			try
			{
				// Check isdeleted first, then isarchived
				BooleanValue value = ConnectionUtil.findField(schema.getTable().getColumns(), "isdeleted", false);
				if(value != null)
					result = value.getValue().toBoolean(false);
				
				if (!result) {
					// If no isarchived field exists, the thrown exception is caught, result stays
					// false, and the ArchiveMode fallback below decides.
					result = ConnectionUtil.findField(schema.getTable().getColumns(), "isarchived", false).getValue().toBoolean(false);
				}
			}
			catch(Exception err)
			{
				// Do nothing as we simply default to false
			}
		}

		if (!result)
			result = StringUtil.toBoolean(record.get("ArchiveMode"), false);
		
		return result;
		
	}		
}
