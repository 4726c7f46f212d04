package DalraNix;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads records from a SOAP response. Paths name elements as they are written in the reply,
 * prefixes included ("/soapenv:Envelope/soapenv:Body/queryResponse/result"). A field is a leaf
 * element; it takes the name its path maps to, or, where unmapped fields are kept, the names of its
 * path below the record joined by "_" (errors_statusCode). An element with xsi:nil="true" gives a
 * null value.
 */
public class SoapResponseParser {
  private final RequestParams params;

  private String contentType = "text/xml";

  private Hashtable mapping = null;

  private ArrayList<String> names = null;

  private boolean keepUnmapped = false;

  private RecordHandler handler = null;

  private ArrayList<ResponseRecord> records = new ArrayList<ResponseRecord>();

  public SoapResponseParser(RequestParams params) {
    this.params = params;
  }

  /** The content type of the text to parse; only XML types are read. */
  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  /**
   * Sets the paths read into a single record and the names they take. The names list receives
   * each mapped name as it is read; with keepUnmapped, other leaf elements are read as well.
   */
  public void setMapping(Hashtable mapping, ArrayList<String> names, boolean keepUnmapped) {
    this.mapping = mapping;
    this.names = names;
    this.keepUnmapped = keepUnmapped;
  }

  public void setHandler(RecordHandler handler) {
    this.handler = handler;
  }

  public ArrayList<ResponseRecord> getRecords() {
    return this.records;
  }

  /** Reads the response into a single record; none when no field of it is found. */
  public void parse(String text) throws ConnectorException {
    read(text, null);
  }

  /**
   * Reads a record from each element at the completion path. Each record is made current on the
   * request for the handler's checkRowResult, and the handler gets all of them at the end.
   */
  public void parseRecords(String text, Hashtable mapping, String completionPath, boolean keepUnmapped) throws ConnectorException {
    this.mapping = mapping;
    this.keepUnmapped = keepUnmapped;
    read(text, completionPath);
  }

  private void read(String text, String completionPath) throws ConnectorException {
    String type = this.contentType == null ? "" : this.contentType.toLowerCase();
    if (!type.startsWith("text/xml") && !type.startsWith("application/xml") && !type.contains("+xml")) {
      throw new ConnectorException("Unsupported content type: " + this.contentType);
    }
    this.records = new ArrayList<ResponseRecord>();
    if (text == null || text.trim().isEmpty()) {
      return;
    }
    RecordReader reader = new RecordReader(completionPath);
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(new org.xml.sax.InputSource(new StringReader(text)), reader);
    } catch (Exception e) {
      throw new ConnectorException("Invalid XML response: " + e.getMessage());
    }
    if (completionPath == null && reader.record.getFieldNames().length > 0) {
      this.records.add(reader.record);
    }
    if (this.handler != null) {
      for (ResponseRecord record : this.records) {
        this.params.setCurrentRecord(record);
        this.handler.checkRowResult(this.params);
      }
      this.handler.onResults(this.records);
    }
  }

  // Builds the records while the SAX parser walks the document.
  private class RecordReader extends DefaultHandler {
    private final String completionPath;

    private String path = "";

    private String recordPath = null;

    private ResponseRecord record = new ResponseRecord();

    private final StringBuilder text = new StringBuilder();

    private boolean leaf = false;

    private boolean nil = false;

    RecordReader(String completionPath) {
      this.completionPath = completionPath;
      this.recordPath = completionPath == null ? "" : null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      this.path += "/" + qName;
      if (this.path.equals(this.completionPath)) {
        this.recordPath = this.path;
        this.record = new ResponseRecord();
      }
      this.leaf = true;
      this.nil = "true".equals(attributes.getValue("xsi:nil"));
      this.text.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      this.text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      if (this.leaf && this.recordPath != null && this.path.startsWith(this.recordPath + "/")) {
        String name = null;
        if (mapping != null && mapping.containsKey(this.path)) {
          name = (String) mapping.get(this.path);
          if (names != null) {
            names.add(name);
          }
        } else if (keepUnmapped) {
          name = this.path.substring(this.recordPath.length() + 1).replace('/', '_');
        }
        if (name != null) {
          this.record.put(name, this.nil ? null : this.text.toString());
        }
      }
      if (this.path.equals(this.completionPath)) {
        records.add(this.record);
        this.recordPath = null;
      }
      this.leaf = false;
      this.path = this.path.substring(0, this.path.lastIndexOf('/'));
    }
  }
}
