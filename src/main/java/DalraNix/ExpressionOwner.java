package DalraNix;

/**
 * What holds an expression: a statement or another expression.
 */
interface ExpressionOwner {
}
