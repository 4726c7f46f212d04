/*
 * Tests EdiX12Writer, which writes EDI nodes parsed by a delegate builder as JSON fragments and
 * reads those fragments back into nodes. The helpers build a writer with a delegate and its own
 * delimiters. They pass each segment through writeElement into one shared buffer and JsonDocument,
 * and read each fragment back with parseString. The tests check the exact JSON text, round trips
 * to X12 text, which delegate each type code creates, tag prefixes, schema-driven indexed output
 * and empty handling. They also check the X12Builder's ISA delimiter detection and its strict
 * mode.
 */
package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class EdiX12WriterTest {
  /**
   * Eight segments forming one interchange. SE, GE and IEA carry counts, and the round trip test
   * shows that these counts are not kept.
   */
  private static final String[] X12 = {"ISA*00~", "GS*PO~", "ST*850~", "REF*ZZ*A^B~", "SV1*HC:99213*100~", "SE*3~",
      "GE*1~", "IEA*1~"};
  /**
   * The whole document the X12 array writes to. Headers become meta objects, the repeat A^B
   * becomes an array, and HC:99213 becomes a Composite object. The delimiters string shows a space
   * where the field delimiter '*' would be.
   */
  private static final String JSON = "{\"meta\":{\"type\":\"Interchange\",\"delimiters\":\"~\\r. :^\",\"ISA01\":{\"value\":\"00\"}},"
      + "\"functionalgroups\":[{\"meta\":{\"type\":\"FunctionalGroup\",\"GS01\":{\"value\":\"PO\"}},"
      + "\"transactionsets\":[{\"meta\":{\"type\":\"TransactionSet\",\"ST01\":{\"value\":\"850\"}},"
      + "\"segments\":[{\"type\":\"Segment\",\"name\":\"REF\",\"REF01\":{\"value\":\"ZZ\"},\"REF02\":[{\"value\":\"A\"},{\"value\":\"B\"}]},"
      + "{\"type\":\"Segment\",\"name\":\"SV1\",\"SV101\":{\"type\":\"Composite\",\"SV101.1\":{\"value\":\"HC\"},"
      + "\"SV101.2\":{\"value\":\"99213\"}},\"SV102\":{\"value\":\"100\"}}]}]}]}";

  // A writer with an X12 delegate that reads '^' repeats, and the interchange delimiters set.
  private static EdiX12Writer writer(int type) {
    EdiX12Writer w = new EdiX12Writer();
    w.createDelegate(type);
    // createDelegate leaves no delegate for some type codes, such as 2, so the delegate's repeat
    // delimiter is set only when a delegate exists.
    if (w.getDelegate() != null) {
      w.getDelegate().getDelimiters().setGroupDelimiter('^');
    }
    // These are the writer's own delimiters, which the Interchange meta writes out. Without them
    // the meta has no delimiters key.
    EdiDelimiters d = w.getDelimiters();
    d.setSegmentTerminator('~');
    d.setRecordDelimiter('\r');
    d.setFieldDelimiter('*');
    d.setCompositeDelimiter(':');
    d.setGroupDelimiter('^');
    return w;
  }

  // Each X12 segment parsed by the writer's delegate and written; returns the fragments.
  private static List<String> write(EdiX12Writer w, boolean indexed, String... segments) {
    List<String> fragments = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    // One buffer and document serve every segment because a fragment depends on what was written
    // before it. For example, the first segment after ST opens the segments array.
    JsonDocument doc = new JsonDocument(null, null);
    for (String segment : segments) {
      int start = sb.length();
      w.writeElement(w.getDelegate().parse(null, segment), indexed, false, sb, doc);
      // A fragment is exactly the text that this segment appended.
      fragments.add(sb.substring(start));
    }
    return fragments;
  }

  private static List<EdiNode> read(EdiX12Writer w, List<String> fragments) {
    List<EdiNode> nodes = new ArrayList<>();
    for (String fragment : fragments) {
      // Fragments are read in the order they were written. The reader carries state from one read
      // to the next, as isFinished shows.
      nodes.add(w.parseString(fragment, null));
    }
    return nodes;
  }

  private static EdiTag begTag() {
    // BEG03 is the only element whose fourth argument is true. The indexed test shows that such an
    // element is written as null when empty, while the others are written as "".
    return new EdiTag("BEG", "Beginning", new SchemaElement("BEG01", "Purpose", 2, false, Map.of("00", "Original")),
        new SchemaElement("BEG02", "Type", 2, false, null), new SchemaElement("BEG03", "Number", 1, true, null),
        new SchemaElement("BEG04", "Release", 1, false, null));
  }

  @Test
  void writesAnInterchangeAsOneJsonDocument() {
    // Joining the fragments in order gives the complete document.
    assertEquals(JSON, String.join("", write(writer(0), false, X12)));
  }

  @Test
  void readsTheFragmentsBackIntoTheSameNodes() {
    EdiX12Writer reader = writer(0);
    List<EdiNode> nodes = read(reader, write(writer(0), false, X12));
    List<String> segments = new ArrayList<>();
    for (EdiNode node : nodes) {
      // Each node read back is turned into X12 text with the reader's delimiters.
      segments.add(reader.convertForTransmission(node));
    }
    // The trailers come back without their counts because the JSON holds none of them.
    assertEquals(List.of("ISA*00~", "GS*PO~", "ST*850~", "REF*ZZ*A^B~", "SV1*HC:99213*100~", "SE~", "GE~", "IEA~"), segments);
    // written again, the nodes read give the same JSON
    EdiX12Writer again = writer(0);
    StringBuilder sb = new StringBuilder();
    JsonDocument doc = new JsonDocument(null, null);
    for (EdiNode node : nodes) {
      again.writeElement(node, false, false, sb, doc);
    }
    assertEquals(JSON, sb.toString());
  }

  @Test
  void createsEachDelegateAndPassesCallsThrough() {
    // Maps each type code to the delegate class it creates. Code 2 is left out; a later test shows
    // it creates no delegate.
    Map<Integer, Class<?>> types = Map.of(0, X12Builder.class, 1, X12TreeBuilder.class, 3, JsonBuilder.class, 4,
        JsonTreeBuilder.class, 5, CsvBuilder.class, 7, IdocBuilder.class);
    EdiX12Writer w = new EdiX12Writer();
    // One writer is reused, and each createDelegate call replaces the previous delegate.
    types.forEach((type, cls) -> {
      w.createDelegate(type);
      assertSame(cls, w.getDelegate().getClass());
      assertEquals((int) type, w.getDelegate().getType());
    });
    w.createDelegate(1);
    // setDepth and getDepth pass through to the tree builder, which is not a tokenizer.
    w.setDepth(3);
    assertEquals(3, w.getDepth());
    assertFalse(w.isTokenizer());

    w.createDelegate(0);
    EdiTag tag = begTag();
    w.getDelegate().addTag(tag);
    assertSame(tag, w.findTag("BEG"));
    // With the X12 builder, tags added to the delegate are found through the writer, and
    // isTokenizer is true.
    assertTrue(w.isTokenizer());
    w.setTrimWhitespace(true);
    assertTrue(w.getDelegate().isTrimWhitespace());
    w.setParserSpec("850");
    assertEquals("850", w.getDelegate().getParserSpec());
    // Trimming whitespace on the delegate removes the spaces around SA, as the converted text
    // shows.
    EdiNode beg = w.getDelegate().parse(null, "BEG*00* SA *PO1~");
    assertEquals("BEG*00*SA*PO1~", w.convertForTransmission(beg));
    // The fourth getter gives "" for a field the segment lacks.
    assertEquals(List.of("00", "SA", "PO1", ""),
        List.of(w.getFirstField(beg), w.getSecondField(beg), w.getThirdField(beg), w.getFourthField(beg)));

    EdiNode set = new EdiNode("TransactionSet", null);
    set.addSegment(beg);
    // beginTransactionSet removes the set's existing segment and makes the writer the set's
    // handler.
    w.beginTransactionSet(set);
    assertEquals(0, set.getSegmentCount());
    assertSame(w, set.getHandler());
    List<EdiNode> added = new ArrayList<>();
    // The segment is parsed into the set, and the new node is also passed to the callback.
    w.addSegment(added::add, "REF*ZZ*A~", set);
    assertEquals("REF*ZZ*A~", w.convertForTransmission(set.getSegment(0)));
    assertEquals(List.of(set.getSegment(0)), added);
    w.prepareNode(beg);
    assertSame(w, beg.getHandler());
    EdiNode target = new EdiNode("BEG", null);
    w.copyFields(beg, target, 1);
    w.copyCompositeFields(w, w.getDelegate().parse(null, "SV1*HC:1~"), target, 0);
    // In the expected text, SA copied from BEG fills the second field and the composite HC:1 from
    // SV1 fills the first. Neither 00 nor PO1 is copied.
    assertEquals("BEG*HC:1*SA~", w.convertForTransmission(target));
  }

  @Test
  void tagPrefixIsWrittenAndDetectedWhenRead() {
    EdiX12Writer w = writer(0);
    // The output shows the prefix as '@' on the meta, type, name and value keys. A reader given
    // the fragments detects the prefix without being told it.
    w.setTagPrefix("@x");
    List<String> fragments = write(w, false, X12);
    assertTrue(fragments.get(0).startsWith("{\"@meta\":{\"@type\":\"Interchange\",\"@delimiters\""));
    assertTrue(fragments.get(3).contains("{\"@type\":\"Segment\",\"@name\":\"REF\",\"REF01\":{\"@value\":\"ZZ\"}"));

    EdiX12Writer reader = writer(0);
    // isFinished becomes true only after the prefixed fragments are read. After the plain
    // fragments below, it stays false.
    assertFalse(reader.isFinished());
    List<EdiNode> nodes = read(reader, fragments);
    assertTrue(reader.isFinished());
    assertEquals("@value", reader.valueTag);
    assertEquals("REF*ZZ*A^B~", reader.convertForTransmission(nodes.get(3)));

    EdiX12Writer plain = writer(0);
    read(plain, write(writer(0), false, X12));
    assertFalse(plain.isFinished());
  }

  @Test
  void indexedWritesEverySlotAndNullableEmptyElementsAreNull() {
    EdiX12Writer w = writer(0);
    w.getDelegate().addTag(begTag());
    w.setIncludeValues(false);
    // The non-indexed write without values has no desc keys and only the two fields present. This
    // fragment is the BEG one, and it opens the segments array.
    assertEquals(",\"segments\":[{\"type\":\"Segment\",\"name\":\"BEG\",\"BEG01\":{\"value\":\"00\"},"
        + "\"BEG02\":{\"value\":\"SA\"}}", write(w, false, "ST*850~", "BEG*00*SA~").get(1));
    w.setIncludeValues(true);
    String indexed = write(w, true, "BEG*00*SA~").get(0);
    // The indexed write with values adds descriptions and every schema slot. BEG03, marked
    // nullable, is null when missing, and BEG04 is "".
    assertEquals("{\"type\":\"Segment\",\"name\":\"BEG\",\"desc\":\"Beginning\","
        + "\"BEG01\":{\"desc\":\"Purpose\",\"value\":\"00\"},\"BEG02\":{\"desc\":\"Type\",\"value\":\"SA\"},"
        + "\"BEG03\":{\"desc\":\"Number\",\"value\":null},\"BEG04\":{\"desc\":\"Release\",\"value\":\"\"}}", indexed);
  }

  @Test
  void omitEmptyDropsTrailingEmptyComponents() {
    EdiX12Writer w = writer(0);
    String composite = "\"SV101\":{\"type\":\"Composite\",\"SV101.1\":{\"value\":\"HC\"}";
    // "HC:" has an empty second component, written as "" until omitEmpty drops it.
    assertTrue(write(w, false, "SV1*HC:~").get(0).contains(composite + ",\"SV101.2\":{\"value\":\"\"}}"));
    w.setOmitEmpty(true);
    assertTrue(write(w, false, "SV1*HC:~").get(0).contains(composite + "}"));
  }

  @Test
  void aComponentValueIsNotRepeatedInTheCompositeComponentAfterIt() {
    EdiX12Writer w = writer(0);
    // SV101 holds element C1 and a nested composite C2. The single value HC fills C1, and C2's C21
    // stays empty instead of repeating HC.
    w.getDelegate().addTag(new EdiTag("SV1", null, new SchemaNode("SV101", null, new SchemaElement("C1", null, 1, false, null),
        new SchemaNode("C2", null, new SchemaElement("C21", null, 1, false, null)))));
    assertTrue(write(w, true, "SV1*HC~").get(0).contains("\"C1\":{\"value\":\"HC\"},\"C2\":{\"type\":\"Composite\","
        + "\"C21\":{\"value\":\"\"}}}"));
  }

  @Test
  void aFieldNamedAsTheOneBeforeIsMarkedAndReadAsItsOwnField() {
    SchemaElement n1 = new SchemaElement("N1", null, 1, false, null);
    EdiX12Writer w = writer(0);
    // The same element is used twice, so two fields share the key N1 in the JSON.
    w.getDelegate().addTag(new EdiTag("N1", null, n1, n1));
    List<String> fragments = write(w, false, "ISA*00~", "GS*PO~", "ST*850~", "N1*A*B^C~", "N1*D^E~");
    // The second N1 repeats as an array, and only its first entry carries the "repeat":"false"
    // marker.
    assertTrue(fragments.get(3).contains("\"N1\":{\"value\":\"A\"},\"N1\":[{\"repeat\":\"false\",\"value\":\"B\"},{\"value\":\"C\"}]"));
    // only the first repeat of a field named as the field before it carries the marker
    EdiX12Writer reader = writer(0);
    List<EdiNode> nodes = read(reader, fragments);
    assertEquals("N1*A*B^C~", reader.convertForTransmission(nodes.get(3)));
    assertEquals("N1*D^E~", reader.convertForTransmission(nodes.get(4)));
  }

  @Test
  void delimitersHideTheFieldDelimiterForX12AndIdocDelegates() {
    for (int type : new int[] {0, 7, 3, 5}) {
      // With X12 (0) and IDoc (7) delegates, the field delimiter shows as a space in the
      // delimiters string. With JSON (3) and CSV (5), it stays '*'.
      String delimiters = type == 0 || type == 7 ? "~\\r. :^" : "~\\r.*:^";
      EdiX12Writer w = writer(type);
      StringBuilder sb = new StringBuilder();
      w.writeElement(new EdiNode("Interchange", null), false, false, sb, new JsonDocument(null, null));
      assertEquals("{\"meta\":{\"type\":\"Interchange\",\"delimiters\":\"" + delimiters + "\"}", sb.toString());
    }
  }

  @Test
  void withoutADelegateTheDelegatedCallsGiveNothing() {
    EdiX12Writer w = new EdiX12Writer();
    // Type code 2 creates no delegate. The delegated getters then fall back to "" for a field, a
    // null tag, depth 1 and not a tokenizer.
    w.createDelegate(2);
    assertNull(w.getDelegate());
    EdiNode node = new EdiNode("BEG", null);
    node.getField(0).addRepeat("00");
    assertEquals("", w.getFirstField(node));
    assertNull(w.findTag("BEG"));
    assertEquals(1, w.getDepth());
    assertFalse(w.isTokenizer());
    // prepareNode still makes the writer the node's handler.
    w.prepareNode(node);
    assertSame(w, node.getHandler());
    // no delimiters set: the interchange is written without them
    StringBuilder sb = new StringBuilder();
    w.writeElement(new EdiNode("Interchange", null), false, false, sb, new JsonDocument(null, null));
    assertEquals("{\"meta\":{\"type\":\"Interchange\"}", sb.toString());
  }

  @Test
  void malformedJsonComesBackAsTheError() {
    EdiX12Writer w = new EdiX12Writer();
    // A one-slot array receives the error message, or null when there is none.
    String[] errors = {"old"};
    // A well-formed but unfinished start gives no node and clears the previous error.
    assertNull(w.parseString("{\"meta\":{\"type\":\"Interchange\"", errors));
    assertNull(errors[0]);
    assertNull(w.parseString(",\"x\":]", errors));
    // Malformed text also gives null, with the JSON parser's message in the slot.
    assertTrue(errors[0].startsWith("Unexpected character (']'"), errors[0]);
  }

  @Test
  void x12BuilderReadsIsaDelimitersAndRefusesUnterminatedSegmentsWhenStrict() {
    // false means not compact, so each segment is written with a line break after its terminator.
    X12Builder x12 = new X12Builder(false);
    // The fields are split on '|', and ISA11 holds '!' as the repeat delimiter. ISA16 is ">#": its
    // first character '>' is the composite delimiter and its second '#' is the segment terminator.
    EdiNode isa = x12.parse(null, "ISA|00|          |00|          |ZZ|S              |ZZ|R              |240101|1200|!|"
        + "00501|000000001|0|P|>#\n");
    assertEquals("Interchange", isa.getName());
    // Field 15 is ISA16, and it keeps only ">" because '#' ends the segment.
    assertEquals(">", isa.getField(15).getValue());
    // A later segment round-trips with the detected delimiters plus the line break.
    assertEquals("SV1|A>B|C!D#\n", x12.convertForTransmission(x12.parse(null, "SV1|A>B|C!D#\n")));
    x12.setStrictMode(true);
    // "SV1|A" does not end with '#', so strict mode refuses it.
    assertThrows(CodecException.class, () -> x12.parse(null, "SV1|A"));
  }
}
