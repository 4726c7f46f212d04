package DalraNix;

/**
 * Holds the kind of status table the replication currently uses.
 */
final class StatusTableRegistry {
  private static volatile StatusTable current;

  private StatusTableRegistry() {
  }

  public static StatusTable getCurrent() {
    return current;
  }

  /**
   * Called by the replication when it chooses its status table.
   */
  public static void setCurrent(StatusTable table) {
    current = table;
  }
}
