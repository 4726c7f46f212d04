package DalraNix;

/**
 * A criteria node recorded with what is to be done with it.
 */
class ValidationIssue {
  /**
   * DROP_FULL_NODE: the whole node goes, not only the comparison.
   */
  enum Action {
    DROP_FULL_NODE
  }

  private final Object node;
  private final Action action;

  public ValidationIssue(Object node, Action action) {
    this.node = node;
    this.action = action;
  }

  public Object getNode() {
    return this.node;
  }

  public Action getAction() {
    return this.action;
  }
}
