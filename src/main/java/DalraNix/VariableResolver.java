package DalraNix;

/**
 * Gives the value of a %Name% variable.
 */
public interface VariableResolver {
  /**
   * Appends the value of the named variable to the buffer and returns true, or returns false
   * when the name is not known.
   */
  boolean resolveVariable(StringBuffer value, String name);
}
