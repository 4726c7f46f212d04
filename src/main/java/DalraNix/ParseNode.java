package DalraNix;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a parse tree: its token and its child nodes.
 *
 * Its builder side turns the element events of a JsonParser into EDI nodes for EdiX12Writer:
 * startChild adds an element named by its token and endChild ends it. An ending meta object gives
 * the interchange, group or transaction set start it describes, an ending object with a meta
 * object gives the matching end ("/" and the start name), and an ending object of type "Segment"
 * gives a segment. The node an element gives is put in result of the node endChild returns.
 */
class ParseNode {
  private final String token;
  private final List<ParseNode> children = new ArrayList<ParseNode>();

  /** The value of a scalar element. */
  String text;
  /** The EDI node that the element ended last under this one gave, until it is taken. */
  EdiNode result;
  /** The tag prefix read from this element's name, until the builder takes it. */
  String tagPrefix;
  private ParseNode root;
  private ParseNode parent;
  private EdiX12Writer builder;
  // the structure (interchange, group or transaction set) whose meta object this object held
  private String structure;

  public ParseNode(String token) {
    this.token = token;
  }

  /**
   * Builds a root for the builder side, which has no token.
   */
  public ParseNode() {
    this(null);
  }

  /**
   * Makes this node a part of the tree under root whose elements become nodes for builder.
   */
  public void init(ParseNode root, EdiX12Writer builder) {
    this.root = root;
    this.builder = builder;
  }

  /**
   * Adds the child element name and returns it. A name made of the meta tag after another prefix
   * of at most one character, such as "@meta", gives the child that prefix as its tagPrefix.
   */
  public ParseNode startChild(String name) {
    ParseNode child = new ParseNode(name);
    child.init(this.root, this.builder);
    child.parent = this;
    if (name.endsWith("meta") && name.length() <= 5 && !name.equals(this.builder.metaTag)) {
      child.tagPrefix = name.substring(0, name.length() - 4);
    }
    this.children.add(child);
    return child;
  }

  /**
   * Ends this element and returns its parent (the root for the root itself). An element that gives
   * an EDI node is then dropped from its parent.
   */
  public ParseNode endChild() {
    ParseNode up = this.parent != null ? this.parent : this.root;
    EdiNode node = null;
    if (this.token != null && this.token.equals(this.builder.metaTag)) {
      up.structure = valueOf(this.builder.typeTag);
      node = toNode(up.structure);
    } else if (this.structure != null) {
      node = new EdiNode("/" + this.structure, null);
    } else if ("Segment".equals(valueOf(this.builder.typeTag))) {
      String name = valueOf(this.builder.nameTag);
      node = toNode(name != null ? name : this.token);
    }
    if (node != null) {
      up.result = node;
      up.children.remove(this);
    }
    return up;
  }

  private ParseNode find(String name) {
    for (ParseNode child : this.children) {
      if (name.equals(child.token)) {
        return child;
      }
    }
    return null;
  }

  private String valueOf(String name) {
    ParseNode child = find(name);
    return child == null ? null : child.text;
  }

  // The tags of the writer and the "repeat" marker are not fields or components.
  private boolean isData(ParseNode child) {
    String name = child.token;
    return !(name.equals(this.builder.typeTag) || name.equals(this.builder.nameTag) || name.equals(this.builder.descTag)
        || name.equals(this.builder.valueTag) || name.equals(this.builder.delimitersTag) || name.equals("repeat"));
  }

  /**
   * The node named name with this element's fields. A field named as the one before it is a repeat
   * of it, unless it holds the "repeat" marker.
   */
  private EdiNode toNode(String name) {
    EdiTag tag = this.builder.findTag(this.builder.segmentId(name));
    EdiNode node = new EdiNode(name, tag);
    EdiField field = null;
    int index = 0;
    for (ParseNode child : this.children) {
      if (!isData(child)) {
        continue;
      }
      if (field == null || !child.token.equals(field.getName()) || child.find("repeat") != null) {
        field = new EdiField(child.token, tag == null ? null : tag.getChild(index++));
        node.addField(field);
      }
      EdiComponent value = field.addRepeat(child.valueOf(this.builder.valueTag));
      child.addComponents(value, field.getSchema());
    }
    return node;
  }

  private void addComponents(EdiComponent target, SchemaNode schema) {
    if (!"Composite".equals(valueOf(this.builder.typeTag))) {
      return;
    }
    int index = 0;
    for (ParseNode child : this.children) {
      if (isData(child)) {
        SchemaNode element = schema == null ? null : schema.getChild(index++);
        EdiComponent component = new EdiComponent(child.token, element, child.valueOf(this.builder.valueTag));
        child.addComponents(component, element);
        target.addComponent(component);
      }
    }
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
