package DalraNix;

/**
 * A node of a query's criteria tree: a comparison, or AND, OR and NOT over other criteria.
 */
abstract class Criteria {
}
