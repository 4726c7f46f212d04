package DalraNix;

import java.util.Map;
import java.util.TreeMap;

/**
 * The connection a replication, a query or a connector runs on: a provider connection with its
 * connection info (its properties, whose names match without regard to case), its value converter
 * and its evaluator, its log, and the stored routines with their parameter descriptions and
 * parameter store.
 */
class ApiConnection extends ProviderConnection implements ConnectionSettings {
  private final ConnectionInfo connectionInfo = new ConnectionInfo();
  private final QueryEvaluator evaluator = new QueryEvaluator();
  private final ProcedureParamStore procedureParamStore = new ProcedureParamStore();
  private final Map<String, ProcedureInfo> procedures = new TreeMap<String, ProcedureInfo>(String.CASE_INSENSITIVE_ORDER);
  private Logger logger = null;

  public String getProperty(String name) {
    return this.connectionInfo.get(name);
  }

  public void setProperty(String name, String value) {
    this.connectionInfo.put(name, value);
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

  public ConnectionInfo getConnectionInfo() {
    return this.connectionInfo;
  }

  public boolean getBooleanProperty(String name, boolean defaultValue) {
    return StringUtil.toBoolean(getProperty(name), defaultValue);
  }

  public void setLogger(Logger logger) {
    this.logger = logger;
  }

  /**
   * Logs the message at the numeric level, when a logger is set.
   */
  public void log(String message, int level) {
    if (this.logger != null) {
      this.logger.log(String.valueOf(level), message);
    }
  }

  public String getCatalog() {
    return getProperty("catalog");
  }

  public String getSchema() {
    return getProperty("schema");
  }

  /**
   * Registers a routine's parameters under its catalog and schema.
   */
  public void addProcedure(String catalog, String schema, ProcedureInfo procedure) {
    this.procedures.put(catalog + "." + schema + "." + procedure.getName(), procedure);
  }

  public ProcedureInfo getProcedureParameters(String catalog, String schema, String routineName) throws ConnectorException {
    ProcedureInfo procedure = this.procedures.get(catalog + "." + schema + "." + routineName);
    if (procedure == null) {
      throw new ConnectorException("No such procedure: " + routineName);
    }
    return procedure;
  }

  public ProcedureParamStore getProcedureParamStore() {
    return this.procedureParamStore;
  }
}
