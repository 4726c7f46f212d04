package DalraNix;

import java.util.ArrayList;

/**
 * Writes a query in SOQL for the connector: its SELECT list, and its WHERE text through
 * SoqlWhereBuilder, which records criteria it cannot honour in the writer's own errors list.
 */
class ConnectorQueryWriter {
  private final ApiConnection config;
  private final Query query;
  private final boolean strict;
  private final boolean useTooling;
  private final ArrayList<Object> errors = new ArrayList<Object>();
  private final FunctionWriter functionWriter = new FunctionWriter();

  public ConnectorQueryWriter(ApiConnection config, Query query, boolean strict) {
    this.config = config;
    this.query = query;
    this.strict = strict;
    this.useTooling = StringUtil.toBoolean(config.getProperty("UseToolingAPI"), false);
  }

  public String buildWhere() throws ConnectorException {
    SoqlWhereBuilder builder = new SoqlWhereBuilder(this.config, (SoqlQuery) this.query, this.errors, null, new AliasResolver(), this.functionWriter, this.strict, this.useTooling);
    return builder.buildWhereClause();
  }

  /**
   * The selected columns, separated by commas.
   */
  public String buildSelectList() throws ConnectorException {
    StringBuilder sb = new StringBuilder();
    for (BooleanValue column : this.query.getColumns()) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      if (column instanceof FunctionValue) {
        this.functionWriter.write(sb, (FunctionValue) column);
      } else {
        sb.append(SchemaInfo.getQualifiedField(this.useTooling, this.config, this.query.getTableName(), ((FieldValue) column).getColumnName()));
      }
    }
    return sb.toString();
  }
}
