package DalraNix;

/**
 * A component bound to an output object and a connection that receives status events.
 */
abstract class StatusComponent {
  protected Object outStream;
  protected Object connection;

  public StatusComponent(Object outStream, Object connection) {
    this.outStream = outStream;
    this.connection = connection;
  }

  public abstract void onStatus(int statusCode, String description);
}
