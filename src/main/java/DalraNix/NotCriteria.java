/*
 * Holds a single inner criteria as the operand of a NOT; it evaluates nothing.
 */
package DalraNix;

/**
 * NOT over a criteria.
 */
class NotCriteria extends Criteria {
  private final Criteria criteria;

  public NotCriteria(Criteria criteria) {
    this.criteria = criteria;
  }

  public Criteria getCriteria() {
    return this.criteria;
  }
}
