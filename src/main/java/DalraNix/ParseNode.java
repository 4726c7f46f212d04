package DalraNix;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parse tree: its token and its child nodes.
 */
class ParseNode {
  private final String token;
  private final List<ParseNode> children = new ArrayList<ParseNode>();

  public ParseNode(String token) {
    this.token = token;
  }

  /**
   * The child nodes, in order; a node's children are added to this list.
   */
  public List<ParseNode> getChildren() {
    return this.children;
  }

  public String getToken() {
    return this.token;
  }
}
