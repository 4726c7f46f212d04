package DalraNix;

/**
 * Passes status events on to the output object when it is a StatusListener.
 */
class StatusForwarder extends StatusComponent {
  private StatusListener statusListener = null;

  public StatusForwarder(Object outStream, Object connection) {
    super(outStream, connection);

    if (outStream instanceof StatusListener) {
      this.statusListener = (StatusListener) outStream;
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
