package DalraNix;

/**
 * A function of the query engine that gives one value: its name, its result type (a
 * java.sql.Types code) and the number of arguments it takes.
 */
public abstract class ScalarFunction {
  private final String name;
  private final int type;
  private final int minArgs;
  private final int maxArgs;

  protected ScalarFunction(String name, int type, int minArgs, int maxArgs) {
    this.name = name;
    this.type = type;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  public abstract Object evaluate(EvaluationContext context, Object[] arguments) throws Exception;

  /**
   * Throws when the number of arguments is outside the function's range.
   */
  protected void checkArguments(Object[] arguments) throws ConnectorException {
    int count = arguments == null ? 0 : arguments.length;
    if (count < this.minArgs || count > this.maxArgs) {
      throw Errors.create("Function", "The function {0} takes {1} to {2} arguments, not {3}.",
          new Object[] {this.name, this.minArgs, this.maxArgs, count});
    }
  }
}
