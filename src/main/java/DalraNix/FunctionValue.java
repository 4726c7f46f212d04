package DalraNix;

import java.util.Arrays;
import java.util.List;

/**
 * A function call such as COUNT(Id) or CALENDAR_YEAR(CreatedDate); its column name is the
 * function's name.
 */
class FunctionValue extends FieldValue {
  private final List<BooleanValue> parameters;

  public FunctionValue(String name, BooleanValue... parameters) {
    super(null, name);
    this.parameters = Arrays.asList(parameters);
  }

  public String getName() {
    return getColumnName();
  }

  public List<BooleanValue> getParameters() {
    return this.parameters;
  }
}
