package DalraNix;

/**
 * The X12 tree builder (type 1), with the nesting depth of its tree.
 */
public class X12TreeBuilder extends EdiBuilder {
  private int depth = 1;

  @Override
  public int getType() {
    return 1;
  }

  public int getDepth() {
    return depth;
  }

  public void setDepth(int depth) {
    this.depth = depth;
  }
}
