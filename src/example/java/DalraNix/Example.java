package DalraNix;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Translates a small X12 interchange to JSON and back through EdiX12Writer, posts it with
 * GisbSender to the GISB receiver stand-in started here on a loopback port, and checks the
 * receipt that comes back.
 */
public class Example {
  static final String X12 = "ISA*00*SENDER*ZZ~GS*PO*SENDER*RECEIVER~ST*850*0001~"
      + "BEG*00*SA*PO1~SE*3*0001~GE*1*1~IEA*1*000000001~";

  static EdiX12Writer writer() {
    EdiX12Writer writer = new EdiX12Writer();
    writer.createDelegate(0);
    EdiDelimiters delimiters = writer.getDelimiters();
    delimiters.setSegmentTerminator('~');
    delimiters.setRecordDelimiter('\n');
    delimiters.setFieldDelimiter('*');
    delimiters.setCompositeDelimiter(':');
    return writer;
  }

  public static void main(String[] args) throws Exception {
    // X12 to JSON: each segment read by the X12 delegate, then written as part of one document.
    EdiX12Writer toJson = writer();
    StringBuilder json = new StringBuilder();
    JsonDocument document = new JsonDocument(null, null);
    List<String> fragments = new ArrayList<String>();
    for (String segment : X12.split("(?<=~)")) {
      int start = json.length();
      toJson.writeElement(toJson.getDelegate().parse(null, segment), false, false, json, document);
      fragments.add(json.substring(start));
    }
    System.out.println("JSON: " + json);

    // JSON back to X12: each fragment read into a node, each node written as a segment.
    EdiX12Writer fromJson = writer();
    StringBuilder x12 = new StringBuilder();
    for (String fragment : fragments) {
      x12.append(fromJson.convertForTransmission(fromJson.parseString(fragment, null)));
    }
    System.out.println("X12 again: " + x12);

    // Post the interchange to the receiver stand-in and check its receipt.
    GisbReceiver receiver = new GisbReceiver(0);
    receiver.start();
    try {
      GisbSender sender = new GisbSender(null, null);
      sender.setDataFrom("123456789");
      sender.setDataTo("987654321");
      sender.ediData.setData(X12.getBytes(StandardCharsets.ISO_8859_1));
      sender.setUrl("http://127.0.0.1:" + receiver.getPort() + "/gisb");
      sender.post();
      System.out.println("Receipt: " + new String(sender.receiptData, StandardCharsets.ISO_8859_1).trim());
      sender.parseReceipt();
      System.out.println("Request status: " + sender.requestStatus + ", trans-id: " + sender.transactionId);
    } finally {
      receiver.stop();
    }
  }
}
