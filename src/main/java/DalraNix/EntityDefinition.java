package DalraNix;

/**
 * An entity a provider offers, known by its name.
 */
class EntityDefinition {
  private final String name;

  public EntityDefinition(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }
}
