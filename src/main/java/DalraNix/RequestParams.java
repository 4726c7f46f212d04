package DalraNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * The parameters of a request: input values by name and objects by name.
 */
public class RequestParams {
  private final ParameterList inputs = new ParameterList();

  private final Map<String, Object> objects = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

  /** Adds one value to the name. */
  public void addValue(String name, String value) {
    this.inputs.add(new QueryParameter(name, java.sql.Types.VARCHAR, value));
  }

  /** The name's first value, or null. */
  public String getValue(String name) {
    QueryParameter parameter = this.inputs.get(name);
    return parameter == null ? null : (String) parameter.getValue();
  }

  public Object getObject(String name) {
    return this.objects.get(name);
  }

  public void setObject(String name, Object value) {
    this.objects.put(name, value);
  }
}
