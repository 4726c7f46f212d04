package DalraNix;

import java.util.ArrayList;

/**
 * The parameters of a statement, found by name. A name may hold several values, one parameter
 * each, in order.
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

  /** The distinct names matching the pattern ("*" matches any run of characters), in first order. */
  public String[] findNames(String pattern) {
    ArrayList<String> names = new ArrayList<String>();
    for (QueryParameter p : this) {
      if (StringUtil.matchesWildcard(p.getName(), pattern) && !containsIgnoreCase(names, p.getName())) {
        names.add(p.getName());
      }
    }
    return names.toArray(new String[0]);
  }

  private static boolean containsIgnoreCase(ArrayList<String> names, String name) {
    for (String n : names) {
      if (n.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }

  /** The number of values the name holds (names match without regard to case). */
  public int getCount(String name) {
    int count = 0;
    for (QueryParameter p : this) {
      if (p.getName().equalsIgnoreCase(name)) {
        count++;
      }
    }
    return count;
  }

  /** The value at the index among the name's values, as text, or null. */
  public String getValueAt(String name, int index) {
    int at = 0;
    for (QueryParameter p : this) {
      if (p.getName().equalsIgnoreCase(name) && at++ == index) {
        return p.getValue() == null ? null : p.getValue().toString();
      }
    }
    return null;
  }
}
