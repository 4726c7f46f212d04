package DalraNix;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of an EDI segment. It holds one or more repeats; the value and component calls read
 * the repeat that selectRepeat chose (the first one until then).
 */
public class EdiField {
  private final String name;
  private final SchemaNode schema;
  private final List<EdiComponent> repeats = new ArrayList<>();
  private int selected;
  private boolean omitEmpty;

  public EdiField(String name, SchemaNode schema) {
    this.name = name;
    this.schema = schema;
  }

  public String getName() {
    return name;
  }

  public SchemaNode getSchema() {
    return schema;
  }

  /**
   * Returns true when the schema says the element is composite, or without a schema, when a repeat
   * holds components.
   */
  public boolean isComposite() {
    if (schema != null) {
      return schema.isComposite();
    }
    for (EdiComponent repeat : repeats) {
      if (repeat.getComponentCount() > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds a repeat holding value, and returns it so that components can be added to it.
   */
  public EdiComponent addRepeat(String value) {
    EdiComponent repeat = new EdiComponent(name, schema, value);
    repeat.setOmitEmpty(omitEmpty);
    repeats.add(repeat);
    return repeat;
  }

  public int getRepeatCount() {
    return repeats.size();
  }

  /**
   * Returns the number of repeats up to the last one that is not empty.
   */
  public int getUsedRepeatCount() {
    int count = repeats.size();
    while (count > 0 && repeats.get(count - 1).isEmpty()) {
      count--;
    }
    return count;
  }

  public EdiComponent getRepeat(int index) {
    return repeats.get(index);
  }

  public void selectRepeat(int index) {
    selected = index;
  }

  public String getValue() {
    return current().getValue();
  }

  public int getComponentCount() {
    return current().getComponentCount();
  }

  public int getUsedComponentCount() {
    return current().getUsedComponentCount();
  }

  public EdiComponent getComponent(int index) {
    return current().getComponent(index);
  }

  public void setOmitEmpty(boolean value) {
    omitEmpty = value;
    for (EdiComponent repeat : repeats) {
      repeat.setOmitEmpty(value);
    }
  }

  public boolean isEmpty() {
    return getUsedRepeatCount() == 0;
  }

  private EdiComponent current() {
    while (repeats.size() <= selected) {
      addRepeat("");
    }
    return repeats.get(selected);
  }
}
