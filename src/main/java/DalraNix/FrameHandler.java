package DalraNix;

/**
 * Receives the frames that are processed.
 */
interface FrameHandler {
  void onFrame(int frameType);
}
