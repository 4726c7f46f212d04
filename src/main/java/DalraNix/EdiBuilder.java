package DalraNix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of the EDI builders. It reads an X12 segment into a node (parse) and writes a node as
 * an X12 segment (convertForTransmission) with its delimiters, finds the tags (segment schemas) it
 * was given, and carries out the node calls of a translation. The structure nodes take the names
 * of structureNames: the interchange, group and transaction set starts (ISA, GS, ST), then their
 * ends (SE, GE, IEA).
 */
public abstract class EdiBuilder implements TranslationHandler {
  /**
   * The start names come first, then the matching end names.
   */
  protected String[] structureNames = {"Interchange", "FunctionalGroup", "TransactionSet", "/TransactionSet",
      "/FunctionalGroup", "/Interchange"};
  private static final String[] STRUCTURE_IDS = {"ISA", "GS", "ST", "SE", "GE", "IEA"};
  private final Map<String, EdiTag> tags = new HashMap<>();
  private EdiDelimiters delimiters;
  private boolean trimWhitespace;
  private String parserSpec = "";

  protected EdiBuilder() {
    initialize();
  }

  /**
   * Sets the delimiters to those this builder applies, and turns trimming off.
   */
  public void initialize() {
    delimiters = new EdiDelimiters();
    applyDelimiters(delimiters);
    trimWhitespace = false;
  }

  /**
   * Clears the tags that were added.
   */
  public void clear() {
    tags.clear();
  }

  public boolean isTrimWhitespace() {
    return trimWhitespace;
  }

  /**
   * Sets whether parse trims white space from the values.
   */
  public void setTrimWhitespace(boolean value) {
    trimWhitespace = value;
  }

  public String getParserSpec() {
    return parserSpec;
  }

  protected void setParserSpec(String value) {
    parserSpec = value;
  }

  /**
   * The type code of the builder: 0 X12, 1 X12 tree, 3 JSON, 4 JSON tree, 5 CSV, 6 the JSON writer,
   * 7 IDoc.
   */
  public abstract int getType();

  /**
   * Sets the delimiters this builder uses on options: the X12 ones, '~', '*' and ':'.
   */
  public void applyDelimiters(EdiDelimiters options) {
    options.setRecordDelimiter('\0');
    options.setGroupDelimiter('\0');
    options.setSegmentTerminator('~');
    options.setCompositeDelimiter(':');
    options.setFieldDelimiter('*');
  }

  /**
   * Returns the delimiters this builder reads and writes with; a caller may change them.
   */
  public EdiDelimiters getDelimiters() {
    return delimiters;
  }

  public String getFirstField(EdiNode node) {
    return fieldValue(node, 0);
  }

  public String getSecondField(EdiNode node) {
    return fieldValue(node, 1);
  }

  public String getThirdField(EdiNode node) {
    return fieldValue(node, 2);
  }

  public String getFourthField(EdiNode node) {
    return fieldValue(node, 3);
  }

  private static String fieldValue(EdiNode node, int index) {
    return index < node.getFieldCount() ? node.getField(index).getValue() : "";
  }

  /**
   * Adds a tag, which findTag then returns for its segment id.
   */
  public void addTag(EdiTag tag) {
    tags.put(tag.getName(), tag);
  }

  public EdiTag findTag(String name) {
    return tags.get(name);
  }

  public EdiBuilder getDelegate() {
    return null;
  }

  /**
   * Returns true for the builders of flat segment text, X12 (0) and IDoc (7).
   */
  public boolean isTokenizer() {
    return getType() == 0 || getType() == 7;
  }

  public String getQualifierSeparator() {
    char d = delimiters.getFieldDelimiter();
    return d == 0 ? "" : String.valueOf(d);
  }

  public boolean isInterchangeStart(String name) {
    return structureNames[0].equals(name);
  }

  public boolean isGroupStart(String name) {
    return structureNames[1].equals(name);
  }

  public boolean isTransactionSetStart(String name) {
    return structureNames[2].equals(name);
  }

  public boolean isTransactionSetEnd(String name) {
    return structureNames[3].equals(name);
  }

  public boolean isGroupEnd(String name) {
    return structureNames[4].equals(name);
  }

  public boolean isInterchangeEnd(String name) {
    return structureNames[5].equals(name);
  }

  /**
   * Writes a node as an X12 segment: its segment id, the used fields after field delimiters, the
   * repeats of a field separated by the group delimiter and the components by the composite
   * delimiter, then the segment terminator and the record delimiter when one is set.
   * @param node The node to use.
   */
  public String convertForTransmission(EdiNode node) {
    StringBuilder sb = new StringBuilder(segmentId(node.getName()));
    int count = node.getUsedFieldCount();
    for (int i = 0; i < count; i++) {
      sb.append(delimiters.getFieldDelimiter());
      EdiField field = node.getField(i);
      for (int j = 0; j < field.getUsedRepeatCount(); j++) {
        if (j > 0) {
          sb.append(delimiters.getGroupDelimiter());
        }
        appendValue(sb, field.getRepeat(j));
      }
    }
    sb.append(delimiters.getSegmentTerminator());
    if (delimiters.getRecordDelimiter() != 0) {
      sb.append(delimiters.getRecordDelimiter());
    }
    return sb.toString();
  }

  private void appendValue(StringBuilder sb, EdiComponent value) {
    int count = value.getUsedComponentCount();
    if (count == 0) {
      sb.append(value.getValue());
    }
    for (int k = 0; k < count; k++) {
      if (k > 0) {
        sb.append(delimiters.getCompositeDelimiter());
      }
      appendValue(sb, value.getComponent(k));
    }
  }

  /**
   * Reads one X12 segment, with or without its terminator, into a node; the structure segments
   * give the structure names. The fields are named by the tag of the segment id, or else by the id
   * and the position, as in BEG01. Returns null for empty text.
   * @param context A parsing context.
   * @param data The segment text.
   */
  public EdiNode parse(ParseContext context, String data) throws CodecException {
    String text = data.replaceAll("^[\\r\\n]+|[\\r\\n]+$", "");
    char terminator = delimiters.getSegmentTerminator();
    if (terminator != 0 && text.endsWith(String.valueOf(terminator))) {
      text = text.substring(0, text.length() - 1);
    }
    if (text.isEmpty()) {
      return null;
    }
    List<String> parts = split(text, delimiters.getFieldDelimiter());
    String id = parts.get(0);
    EdiTag tag = findTag(id);
    EdiNode node = new EdiNode(nodeName(id), tag);
    // The ISA elements are fixed: its last one is the composite delimiter itself.
    boolean header = id.equals(STRUCTURE_IDS[0]);
    for (int i = 1; i < parts.size(); i++) {
      SchemaNode element = tag == null ? null : tag.getChild(i - 1);
      EdiField field = new EdiField(element != null ? element.getName() : id + (i < 10 ? "0" : "") + i, element);
      for (String repeat : header ? List.of(parts.get(i)) : split(parts.get(i), delimiters.getGroupDelimiter())) {
        List<String> components = header ? List.of(repeat) : split(repeat, delimiters.getCompositeDelimiter());
        if (element != null ? !element.isComposite() : components.size() == 1) {
          field.addRepeat(trim(repeat));
          continue;
        }
        EdiComponent value = field.addRepeat("");
        for (int k = 0; k < components.size(); k++) {
          SchemaNode child = element == null ? null : element.getChild(k);
          value.addComponent(new EdiComponent(child == null ? null : child.getName(), child, trim(components.get(k))));
        }
      }
      node.addField(field);
    }
    return node;
  }

  private String trim(String value) {
    return trimWhitespace ? value.trim() : value;
  }

  private static List<String> split(String text, char delimiter) {
    List<String> parts = new ArrayList<>();
    int start = 0;
    for (int i = text.indexOf(delimiter); delimiter != 0 && i >= 0; i = text.indexOf(delimiter, start)) {
      parts.add(text.substring(start, i));
      start = i + 1;
    }
    parts.add(text.substring(start));
    return parts;
  }

  private String nodeName(String id) {
    for (int i = 0; i < STRUCTURE_IDS.length; i++) {
      if (STRUCTURE_IDS[i].equals(id)) {
        return structureNames[i];
      }
    }
    return id;
  }

  String segmentId(String name) {
    for (int i = 0; i < structureNames.length; i++) {
      if (structureNames[i].equals(name)) {
        return STRUCTURE_IDS[i];
      }
    }
    return name;
  }

  /**
   * Additional work to perform after each node is added to the root; the base builder has none.
   * @param segment A segment.
   */
  @Override
  public void afterNodeAdded(EdiNode segment) {
  }

  /**
   * Initializes the transaction set: it holds no segments and this builder handles it.
   * @param node An interchange, group, or transaction set.
   */
  public void beginTransactionSet(EdiNode node) {
    node.clearSegments();
    node.setHandler(getTransactionSetHandler());
  }

  /**
   * Prepares an interchange, group, or transaction set: it gets the tag of its segment id when it
   * has none, and this builder handles it.
   * @param node A node.
   */
  public void prepareNode(EdiNode node) {
    if (node.getTag() == null) {
      node.setTag(findTag(segmentId(node.getName())));
    }
    node.setHandler(getNodeHandler());
  }

  /**
   * Parses data as a segment, adds it to the transaction set node, and tells eh about it.
   * @param eh The translation handler.
   * @param data A data to handle.
   * @param node An interchange, group, or transaction set.
   */
  public void addSegment(TranslationHandler eh, String data, EdiNode node) {
    EdiNode segment = parse(null, data);
    if (segment != null) {
      segment.setHandler(getSegmentHandler());
      node.addSegment(segment);
      if (eh != null) {
        eh.afterNodeAdded(segment);
      }
    }
  }

  /**
   * Appends a segment to the output; the base builder writes none.
   */
  public void appendSegment(EdiNode node) {
  }

  /**
   * Copies the field at index (its repeats and components) from source to target.
   */
  public void copyFields(EdiNode source, EdiNode target, int index) {
    copyField(source, target, index);
    target.setHandler(getFieldHandler());
  }

  public void copyRepeatedFields(EdiNode source, EdiNode target, int index) {
    copyField(source, target, index);
    target.setHandler(getRepeatHandler());
  }

  public void copyCompositeFields(TranslationHandler eh, EdiNode source, EdiNode target, int index) {
    copyField(source, target, index);
    target.setHandler(getCompositeHandler());
  }

  private static void copyField(EdiNode source, EdiNode target, int index) {
    EdiField field = source.getField(index);
    EdiField copy = new EdiField(field.getName(), field.getSchema());
    for (int j = 0; j < field.getRepeatCount(); j++) {
      copyComponents(field.getRepeat(j), copy.addRepeat(field.getRepeat(j).getValue()));
    }
    target.setField(index, copy);
  }

  private static void copyComponents(EdiComponent from, EdiComponent to) {
    for (int k = 0; k < from.getComponentCount(); k++) {
      EdiComponent component = from.getComponent(k);
      EdiComponent copy = new EdiComponent(component.getName(), component.getSchema(), component.getValue());
      copyComponents(component, copy);
      to.addComponent(copy);
    }
  }

  /**
   * The handlers that the node calls assign; each builder handles its own nodes.
   */
  public TranslationHandler getTransactionSetHandler() {
    return this;
  }

  public TranslationHandler getNodeHandler() {
    return this;
  }

  public TranslationHandler getSegmentHandler() {
    return this;
  }

  public TranslationHandler getFieldHandler() {
    return this;
  }

  public TranslationHandler getRepeatHandler() {
    return this;
  }

  public TranslationHandler getCompositeHandler() {
    return this;
  }
}
