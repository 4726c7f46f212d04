package DalraNix;

/**
 * A QUIC frame of a given type, processed by a frame handler.
 */
abstract class QuicFrame {
  protected int frameType;

  public abstract void process(FrameHandler handler);
}
