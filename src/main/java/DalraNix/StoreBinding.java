package DalraNix;

/**
 * A binding to a value store: the store, whether it is enabled, read-only or accepts a target,
 * and the type of a new default value.
 */
public interface StoreBinding {
  BooleanValue getStore();

  boolean accepts(String target);

  boolean isReadOnly();

  ValueType newDefault();

  boolean isEnabled();
}
