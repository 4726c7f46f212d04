package DalraNix;

import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

/**
 * One record of output: named string fields, matched without regard to case, listed in the order
 * they were set. In diff mode a field is listed only when it is set to a value other than the one
 * the record holds, and removeFields unlists fields but keeps their values.
 */
public class ResponseRecord {
  private HashMap<String, String> fieldMap = new HashMap<String, String>(); // lower-case name -> value

  private Vector<String> fieldOrder = new Vector<String>(); // listed names, as first set

  private boolean diffMode = false;

  public String get(String name) {
    return this.fieldMap.get(name.toLowerCase());
  }

  public void put(String name, String value) {
    String key = name.toLowerCase();
    boolean changed = !this.fieldMap.containsKey(key) || !Objects.equals(this.fieldMap.get(key), value);
    if (indexOf(name) < 0 && (!this.diffMode || changed)) {
      this.fieldOrder.add(name);
    }
    this.fieldMap.put(key, value);
  }

  /** The position of the name among the listed fields, or -1. */
  public int indexOf(String name) {
    for (int i = 0; i < this.fieldOrder.size(); i++) {
      if (this.fieldOrder.get(i).equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  public String[] getFieldNames() {
    return this.fieldOrder.toArray(new String[0]);
  }

  /** Removes the listed fields whose names match the pattern ("*" matches any run of characters). */
  public void removeFields(String pattern) {
    for (int i = this.fieldOrder.size() - 1; i >= 0; i--) {
      String name = this.fieldOrder.get(i);
      if (StringUtil.matchesWildcard(name, pattern)) {
        this.fieldOrder.remove(i);
        if (!this.diffMode) {
          this.fieldMap.remove(name.toLowerCase());
        }
      }
    }
  }

  public boolean isDiffMode() {
    return this.diffMode;
  }

  public void setDiffMode(boolean diffMode) {
    this.diffMode = diffMode;
  }

  public void setFieldMap(HashMap<String, String> fieldMap) {
    this.fieldMap = fieldMap;
  }

  public void setFieldOrder(Vector<String> fieldOrder) {
    this.fieldOrder = fieldOrder;
  }
}
