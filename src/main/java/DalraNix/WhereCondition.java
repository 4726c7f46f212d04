package DalraNix;

import java.util.Hashtable;
import java.util.regex.Pattern;

public class WhereCondition {
  private int operatorType;
  private String operator = "=";
  private String pattern = "";

  /**
   * The Operator type code for this condition.
   */
  public int getOperatorType() {
    return this.operatorType;
  }

  /**
   * Create a new WhereCondition.
   */
  WhereCondition() {
  }

  /**
   * Create a new WhereCondition with an operator and the pattern it compares with.
   */
  WhereCondition(String operator, String pattern) {
    this.operator = operator;
    this.pattern = pattern;
  }

  /**
   * Checks whether candidate matches the where condition based on the settings
   * for the class, using LIKE or an operator depending on the contents of the
   * criteria.
   */
  public boolean matches2(String candidate, Hashtable resources)
      throws ConnectorException {

    // LIKE is matched as a regular expression in which only the wildcards are not literal. Every
    // other operator uses ConditionUtil.compare.
    if ("LIKE".equals(this.operator)) {
      // A null candidate is matched as the empty string.
      if (candidate == null) {
        candidate = "";
      }

      String searchExpr = ConditionUtil.replace(Pattern.quote(this.pattern), "%",
          "\\\\E(.|\n)*\\\\Q");
      searchExpr = ConditionUtil.replace(searchExpr, "\\u003F", "\\\\E(.|\n)?\\\\Q");
      // Anchors make the whole candidate match, not a substring. "%" and the newline in "(.|\n)"
      // let a wildcard span lines.
      searchExpr = "^" + searchExpr + "$";
      Pattern regex = Pattern.compile(searchExpr);
      return regex.matcher(candidate).matches();

    }

    // The pattern is the left operand, so the signs are inverted below. For example, ">" holds
    // when the pattern compares below the candidate (v < 0).
    int v = ConditionUtil.compare(this.pattern, candidate, resources);
    if ("=".equals(this.operator)) {
      return (v == 0);
    }
    if ("<>".equals(this.operator)) {
      return (v != 0);
    }
    if (">".equals(this.operator)) {
      return (v < 0);
    }
    if ("<".equals(this.operator)) {
      return (v > 0);
    }
    if (">=".equals(this.operator)) {
      return (v <= 0);
    }
    if ("<=".equals(this.operator)) {
      return (v >= 0);
    }

    // An operator outside LIKE, =, <>, >, <, >= and <= fails the call.
    throw new SoapFaultException("Invalid operator " + this.operator);

  }
}
