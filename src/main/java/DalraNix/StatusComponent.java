package DalraNix;

/**
 * A component bound to a listener object and a connection that receives status events.
 */
abstract class StatusComponent {
  protected Object listener;
  protected Object connection;

  public StatusComponent(Object listener, Object connection) {
    this.listener = listener;
    this.connection = connection;
  }

  public abstract void onStatus(int statusCode, String description);
}
