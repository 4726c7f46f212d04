package DalraNix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Checks of criteria written in SOQL, and the reporting of criteria that SOQL cannot honour.
 */
final class CriteriaValidator {
  /**
   * The functions SOQL accepts in a WHERE clause.
   */
  private static final TreeSet<String> SUPPORTED_FUNCTIONS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

  /**
   * The connector's views: they list metadata by table and record type and are filtered only by
   * TableName or RecordTypeId.
   */
  private static final TreeSet<String> VIEWS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

  static {
    SUPPORTED_FUNCTIONS.addAll(Arrays.asList("CALENDAR_MONTH", "CALENDAR_QUARTER", "CALENDAR_YEAR", "DAY_IN_MONTH",
        "DAY_IN_WEEK", "DAY_IN_YEAR", "DAY_ONLY", "FISCAL_MONTH", "FISCAL_QUARTER", "FISCAL_YEAR", "HOUR_IN_DAY",
        "WEEK_IN_MONTH", "WEEK_IN_YEAR", "toLabel"));
    VIEWS.add("PicklistValuesByRecordType");
  }

  private CriteriaValidator() {
  }

  /**
   * Records the node (a criteria node, a value, or a ValidationIssue) in the errors list; when
   * strict is on, then throws a ValidationException with the code and message.
   */
  public static void reportError(List<Object> errors, Object node, String code, String message, boolean strict) throws ValidationException {
    errors.add(node);
    if (strict) {
      throw new ValidationException(code, message);
    }
  }

  /**
   * The entities a query reads: the entity it reads from, then each it joins.
   */
  public static List<EntityReference> getEntities(QueryNode query) {
    List<EntityReference> entities = new ArrayList<EntityReference>();
    entities.add(query.getFrom());
    entities.addAll(query.getJoins());
    return entities;
  }

  /**
   * Whether a field of the comparison is qualified with the entity.
   */
  public static boolean refersToEntity(String entity, ComparisonCriteria comparison) {
    return refersToEntity(entity, comparison.getLeft()) || refersToEntity(entity, comparison.getRight());
  }

  private static boolean refersToEntity(String entity, BooleanValue value) {
    if (!(value instanceof FieldValue) || ((FieldValue) value).getTable() == null) {
      return false;
    }
    EntityReference table = ((FieldValue) value).getTable();
    return StringUtil.areEqual(table.getName(), entity) || StringUtil.areEqual(table.getAlias(), entity);
  }

  public static boolean isView(String entityName) {
    return entityName != null && VIEWS.contains(entityName);
  }

  /**
   * Whether an aliased join is the entity's: the join's alias is the entity's alias, or names the
   * entity in the query's aliases.
   */
  public static boolean matchesJoin(JoinSpec joinSpec, EntityReference entity, Map<String, String> aliases) {
    return StringUtil.areEqual(joinSpec.alias, entity.getAlias())
        || StringUtil.areEqual(aliases.get(joinSpec.alias), entity.getName());
  }

  public static boolean isSupportedFunction(FunctionValue function) {
    return SUPPORTED_FUNCTIONS.contains(function.getName());
  }

  /**
   * The value as a SOQL string literal: quotes and backslashes escaped with a backslash. In a LIKE
   * pattern a backslash is the pattern's own escape (\% \_) and stays. Null gives null.
   */
  public static String quoteValue(String value, Operator operator) {
    if (value == null) {
      return "null";
    }
    String text = operator == Operator.LIKE ? value : value.replace("\\", "\\\\");
    return "'" + text.replace("'", "\\'") + "'";
  }
}
