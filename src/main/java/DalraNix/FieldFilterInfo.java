package DalraNix;

import java.util.List;

/**
 * What a filter gives for a field: the field's name and the value, or values, it is compared with.
 */
class FieldFilterInfo {
  private String name;
  private String value;
  private List<String> values;

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * The values of a list (IN), or null for a single value.
   */
  public List<String> getValues() {
    return this.values;
  }

  public void setValues(List<String> values) {
    this.values = values;
  }
}
