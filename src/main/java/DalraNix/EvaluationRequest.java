package DalraNix;

/**
 * A statement handed to the connection's evaluator: how many levels of it to look at (1 is the
 * statement itself, not the subqueries in its criteria). Its parameters and the caller's state
 * object are not needed to evaluate it. The evaluator sets the status.
 */
class EvaluationRequest {
  private final QueryStatement statement;
  private final int depth;
  private CompletionStatus status;

  public EvaluationRequest(QueryStatement statement, int depth, ParameterList parameters, Object state) {
    this.statement = statement;
    this.depth = depth;
  }

  public QueryStatement getStatement() {
    return this.statement;
  }

  public int getDepth() {
    return this.depth;
  }

  public CompletionStatus getStatus() {
    return this.status;
  }

  public void setStatus(CompletionStatus status) {
    this.status = status;
  }
}
