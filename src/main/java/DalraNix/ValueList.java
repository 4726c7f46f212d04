package DalraNix;

import java.util.Arrays;
import java.util.List;

/**
 * The list of values on the right of IN. The list itself has no single value (NULL).
 */
class ValueList extends BooleanValue {
  private final List<BooleanValue> values;

  public ValueList(BooleanValue... values) {
    this.values = Arrays.asList(values);
  }

  public List<BooleanValue> getValues() {
    return this.values;
  }
}
