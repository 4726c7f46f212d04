package DalraNix;

/**
 * A connection's evaluator: it tells whether the connection can handle every element of a
 * statement's query (its columns and criteria). Subqueries in the criteria are looked at only
 * while the request's depth allows.
 */
class QueryEvaluator {
  /**
   * Sets the request's status, Complete or Partial, and gives the request back.
   */
  public EvaluationRequest evaluate(EvaluationRequest request) {
    Query query = (Query) request.getStatement().getQuery();
    boolean supported = isSupported(query, request.getDepth());
    request.setStatus(supported ? CompletionStatus.Complete : CompletionStatus.Partial);
    return request;
  }

  private boolean isSupported(Query query, int depth) {
    for (BooleanValue column : query.getColumns()) {
      if (!isSupportedValue(column, depth)) {
        return false;
      }
    }
    return isSupported(query.getWhere(), depth);
  }

  private boolean isSupported(Criteria c, int depth) {
    if (c == null) {
      return true;
    }
    if (c instanceof LogicalCriteria) {
      return isSupported(((LogicalCriteria) c).getLeft(), depth) && isSupported(((LogicalCriteria) c).getRight(), depth);
    }
    if (c instanceof NotCriteria) {
      return isSupported(((NotCriteria) c).getCriteria(), depth);
    }
    ComparisonCriteria comparison = (ComparisonCriteria) c;
    return isSupportedValue(comparison.getLeft(), depth) && isSupportedValue(comparison.getRight(), depth);
  }

  private boolean isSupportedValue(BooleanValue value, int depth) {
    if (value instanceof FunctionValue) {
      return CriteriaValidator.isSupportedFunction((FunctionValue) value);
    }
    if (value instanceof ValueList) {
      for (BooleanValue item : ((ValueList) value).getValues()) {
        if (!(item instanceof LiteralValue)) {
          return false;
        }
      }
      return true;
    }
    if (value instanceof SubqueryValue) {
      return depth <= 1 || isSupported(((SubqueryValue) value).getQuery(), depth - 1);
    }
    return value instanceof FieldReference || value instanceof LiteralValue;
  }
}
