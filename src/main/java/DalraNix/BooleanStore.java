package DalraNix;

/**
 * A value store, shared by the bindings that hold it.
 */
public class BooleanStore extends BooleanValue {
}
