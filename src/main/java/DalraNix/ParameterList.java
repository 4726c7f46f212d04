package DalraNix;

import java.util.ArrayList;

/**
 * The parameters of a statement, found by name.
 */
class ParameterList extends ArrayList<QueryParameter> {
  /**
   * Gives the parameter of that name, or null when there is none.
   */
  public QueryParameter get(String name) {
    for (QueryParameter parameter : this) {
      if (parameter.getName().equalsIgnoreCase(name)) {
        return parameter;
      }
    }
    return null;
  }
}
