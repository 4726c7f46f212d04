/*
 * HANDSHAKE_DONE frame: the constructor sets frame type 30 and process reports that same type to
 * the handler.
 */
package DalraNix;

class HandshakeDoneMessage extends QuicFrame {
  public HandshakeDoneMessage() {
    this.frameType = 30;
  }

  @Override
  public void process(FrameHandler handler) {
    handler.onFrame(30);
  }

  @Override
  public String toString() {
    return "HANDSHAKE_DONE: ";
  }
}
