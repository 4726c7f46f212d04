package DalraNix;

/**
 * A statement handed to the connection's evaluator: how many levels of it to look at (1 is the
 * statement itself, not the subqueries in its criteria), its parameters and a state object of
 * the caller. The evaluator sets the status.
 */
class EvaluationRequest {
  private final QueryStatement statement;
  private final int depth;
  private final ParameterList parameters;
  private final Object state;
  private CompletionStatus status;

  public EvaluationRequest(QueryStatement statement, int depth, ParameterList parameters, Object state) {
    this.statement = statement;
    this.depth = depth;
    this.parameters = parameters;
    this.state = state;
  }

  public QueryStatement getStatement() {
    return this.statement;
  }

  public int getDepth() {
    return this.depth;
  }

  public ParameterList getParameters() {
    return this.parameters;
  }

  public CompletionStatus getStatus() {
    return this.status;
  }

  public void setStatus(CompletionStatus status) {
    this.status = status;
  }
}
