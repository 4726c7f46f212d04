package DalraNix;

/**
 * The handle a provider connection keeps for a registered entity: the entity's definition.
 */
class EntityHandle {
  private final EntityDefinition definition;

  public EntityHandle(EntityDefinition definition) {
    this.definition = definition;
  }

  public EntityDefinition getDefinition() {
    return this.definition;
  }
}
