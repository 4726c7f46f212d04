package DalraNix;

/**
 * An element known by a name, with a caption to show for it.
 */
public abstract class NamedElement {
  private String name;
  private String caption;

  protected NamedElement(String name, String caption) {
    this.name = name;
    this.caption = caption;
  }

  public String getName() {
    return this.name;
  }

  /**
   * Takes the name and caption of another element.
   */
  public void copyFrom(NamedElement other) {
    this.name = other.name;
    this.caption = other.caption;
  }
}
