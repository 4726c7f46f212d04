package DalraNix;

/**
 * The handle a provider connection keeps for a registered entity: it gives the entity's
 * definition.
 */
class EntityHandle {
  private final EntityDefinition entity;

  public EntityHandle(EntityDefinition entity) {
    this.entity = entity;
  }

  public EntityDefinition getEntity() {
    return this.entity;
  }
}
