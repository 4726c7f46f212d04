package DalraNix;

/**
 * The handle a provider connection keeps for a registered entity. The service base issue
 * gives it its members.
 */
class EntityHandle {
}
