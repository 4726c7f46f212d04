package DalraNix;

/**
 * The operator of a comparison, with the text it is written with.
 */
enum Operator {
  EQUAL("="),
  NOT_EQUAL("!="),
  LESS_OR_GREATER("<>"),
  LESS("<"),
  LESS_EQUAL("<="),
  GREATER(">"),
  GREATER_EQUAL(">="),
  LIKE("LIKE"),
  IN("IN"),
  NOT_IN("NOT IN"),
  IS("IS"),
  IS_NOT("IS NOT");

  private final String text;

  Operator(String text) {
    this.text = text;
  }

  public String getText() {
    return this.text;
  }
}
