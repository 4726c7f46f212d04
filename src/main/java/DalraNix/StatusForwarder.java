package DalraNix;

/**
 * Passes status events on to the listener object when it is a StatusListener.
 */
class StatusForwarder extends StatusComponent {
  private StatusListener statusListener = null;

  public StatusForwarder(Object listener, Object connection) {
    super(listener, connection);

    if (listener instanceof StatusListener) {
      this.statusListener = (StatusListener) listener;
    }
  }

  @Override
  public void onStatus(int statusCode, String description) {
    // Without a listener, status events are dropped.
    if (this.statusListener != null) {
      this.statusListener.onStatus(statusCode, description);
    }
  }
}
