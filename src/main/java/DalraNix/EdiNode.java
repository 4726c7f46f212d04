package DalraNix;

import java.util.ArrayList;
import java.util.List;

/**
 * An EDI node: a segment, or an interchange, group or transaction set start or end. It holds its
 * fields, the tag (segment schema) found for it, the handler that the builder assigned, and the
 * segments added to a transaction set.
 */
public class EdiNode {
  private final String name;
  private EdiTag tag;
  private TranslationHandler handler;
  private final List<EdiField> fields = new ArrayList<>();
  private final List<EdiNode> segments = new ArrayList<>();

  public EdiNode(String name, EdiTag tag) {
    this.name = name;
    this.tag = tag;
  }

  public String getName() {
    return name;
  }

  public EdiTag getTag() {
    return tag;
  }

  public void setTag(EdiTag tag) {
    this.tag = tag;
  }

  public TranslationHandler getHandler() {
    return handler;
  }

  public void setHandler(TranslationHandler handler) {
    this.handler = handler;
  }

  public void addField(EdiField field) {
    fields.add(field);
  }

  /**
   * Puts field at index, adding empty fields before it when the node is shorter.
   */
  public void setField(int index, EdiField field) {
    getField(index);
    fields.set(index, field);
  }

  /**
   * Returns the number of field slots: the fields present, or as many as the tag names.
   */
  public int getFieldCount() {
    return Math.max(fields.size(), tag == null ? 0 : tag.getChildCount());
  }

  /**
   * Returns the number of fields up to the last one that is not empty.
   */
  public int getUsedFieldCount() {
    int count = fields.size();
    while (count > 0 && fields.get(count - 1).isEmpty()) {
      count--;
    }
    return count;
  }

  /**
   * Returns the field at index, adding empty fields up to it (named by the tag) when it is not
   * present.
   */
  public EdiField getField(int index) {
    while (fields.size() <= index) {
      SchemaNode element = tag == null ? null : tag.getChild(fields.size());
      fields.add(new EdiField(element == null ? null : element.getName(), element));
    }
    return fields.get(index);
  }

  public void addSegment(EdiNode segment) {
    segments.add(segment);
  }

  public int getSegmentCount() {
    return segments.size();
  }

  public EdiNode getSegment(int index) {
    return segments.get(index);
  }

  public void clearSegments() {
    segments.clear();
  }
}
