package DalraNix;

/**
 * A byte buffer handed out by a BufferPool; release returns it to that pool.
 */
public class PooledBuffer {
  private final byte[] data;
  private final BufferPool pool;

  public PooledBuffer(int size, BufferPool pool) {
    this.data = new byte[size];
    this.pool = pool;
  }

  public int getCapacity() {
    return this.data.length;
  }

  public byte[] getData() {
    return this.data;
  }

  /**
   * Returns this buffer to its pool, so that a later acquire reuses it.
   */
  public void release() {
    this.pool.release(this);
  }
}
