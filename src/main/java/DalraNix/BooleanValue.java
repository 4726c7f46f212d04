package DalraNix;

/**
 * A value node of an expression; each kind of value extends it.
 */
public abstract class BooleanValue {
}
