package DalraNix;

/**
 * The X12 builder (type 0). Without compact output each segment is followed by a line break. With
 * autoFormat (the default), an ISA segment sets the delimiters it declares: the field delimiter
 * after "ISA", the repetition (group) delimiter in ISA11 when it is not a letter or digit, the
 * composite delimiter in ISA16 and the segment terminator after it. In strict mode a segment
 * without its terminator is refused.
 */
public class X12Builder extends EdiBuilder {
  private boolean autoFormat = true;
  private boolean strictMode;

  public X12Builder(boolean compact) {
    if (!compact) {
      getDelimiters().setRecordDelimiter('\n');
    }
  }

  @Override
  public int getType() {
    return 0;
  }

  public void setAutoFormat(boolean value) {
    autoFormat = value;
  }

  public void setStrictMode(boolean value) {
    strictMode = value;
  }

  @Override
  public EdiNode parse(ParseContext context, String data) throws CodecException {
    String text = data.strip();
    EdiDelimiters delimiters = getDelimiters();
    if (autoFormat && text.startsWith("ISA") && text.length() > 3) {
      String[] parts = text.split(java.util.regex.Pattern.quote(text.substring(3, 4)), -1);
      if (parts.length > 16 && !parts[16].isEmpty()) {
        delimiters.setFieldDelimiter(text.charAt(3));
        char repeat = parts[11].length() == 1 ? parts[11].charAt(0) : 'U';
        delimiters.setGroupDelimiter(Character.isLetterOrDigit(repeat) ? '\0' : repeat);
        delimiters.setCompositeDelimiter(parts[16].charAt(0));
        if (parts[16].length() > 1) {
          delimiters.setSegmentTerminator(parts[16].charAt(1));
        }
      }
    }
    if (strictMode && !text.isEmpty() && text.charAt(text.length() - 1) != delimiters.getSegmentTerminator()) {
      throw new CodecException(604, "The segment is not terminated: " + text);
    }
    return super.parse(context, data);
  }
}
