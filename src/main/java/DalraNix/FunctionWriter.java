package DalraNix;

/**
 * Writes a function call as SOQL text: NAME(arg, ...), a column by its name, * as it is, and a
 * constant as a SOQL literal.
 */
class FunctionWriter {
  public void write(StringBuilder sb, FunctionValue function) {
    sb.append(function.getName()).append("(");
    for (int i = 0; i < function.getParameters().size(); i++) {
      BooleanValue parameter = function.getParameters().get(i);
      if (i > 0) {
        sb.append(", ");
      }
      if (parameter instanceof FunctionValue) {
        write(sb, (FunctionValue) parameter);
      } else if (parameter instanceof WildcardValue) {
        sb.append("*");
      } else if (parameter instanceof FieldValue) {
        sb.append(((FieldValue) parameter).getColumnName());
      } else if (parameter.getValue().getType() == ValueType.STRING) {
        sb.append(CriteriaValidator.quoteValue(parameter.getValue().getText(null), Operator.EQUAL));
      } else {
        sb.append(parameter.getValue().formatText(null, false));
      }
    }
    sb.append(")");
  }
}
