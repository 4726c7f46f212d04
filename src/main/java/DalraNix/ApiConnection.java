package DalraNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection a replication or a query runs on: a provider connection with its properties, whose
 * names match without regard to case, its value converter and its evaluator.
 */
class ApiConnection extends ProviderConnection implements ConnectionSettings {
  private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private final QueryEvaluator evaluator = new QueryEvaluator();

  public String getProperty(String name) {
    return this.properties.get(name);
  }

  public void setProperty(String name, String value) {
    this.properties.put(name, value);
  }

  /**
   * The converter of the connection's values; HighPrecision keeps every digit of numbers.
   */
  public ValueConverter getValueConverter() {
    return new ValueConverter(StringUtil.toBoolean(getProperty("HighPrecision"), false));
  }

  public QueryEvaluator getEvaluator() {
    return this.evaluator;
  }
}
