package DalraNix;

/**
 * The delimiters of an EDI interchange. A zero character means the delimiter is not set. The group
 * delimiter separates the repeats of a field (the X12 repetition separator), and the record
 * delimiter is written after each segment terminator, such as a line break.
 */
public class EdiDelimiters {
  private char recordDelimiter;
  private char groupDelimiter;
  private char segmentTerminator;
  private char compositeDelimiter;
  private char fieldDelimiter;

  /**
   * Returns true when no delimiter is set.
   */
  public boolean isEmpty() {
    return recordDelimiter == 0 && groupDelimiter == 0 && segmentTerminator == 0
        && compositeDelimiter == 0 && fieldDelimiter == 0;
  }

  public char getRecordDelimiter() {
    return recordDelimiter;
  }

  public void setRecordDelimiter(char value) {
    recordDelimiter = value;
  }

  public char getGroupDelimiter() {
    return groupDelimiter;
  }

  public void setGroupDelimiter(char value) {
    groupDelimiter = value;
  }

  public char getSegmentTerminator() {
    return segmentTerminator;
  }

  public void setSegmentTerminator(char value) {
    segmentTerminator = value;
  }

  public char getCompositeDelimiter() {
    return compositeDelimiter;
  }

  public void setCompositeDelimiter(char value) {
    compositeDelimiter = value;
  }

  public char getFieldDelimiter() {
    return fieldDelimiter;
  }

  public void setFieldDelimiter(char value) {
    fieldDelimiter = value;
  }
}
