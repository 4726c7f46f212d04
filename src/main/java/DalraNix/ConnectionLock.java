/*
 * Wraps either a named lock (mode 1) or an in-process reentrant read/write lock (any other mode),
 * chosen once in the constructor, behind one set of read and write lock and unlock calls. Callers
 * must pair each lock call with the matching unlock of the same kind on the same instance.
 */
package DalraNix;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ConnectionLock {
  // lock mode: 1 uses the named lock, any other value a read/write lock
  private int mode;

  // lock delegates
  private NamedLock delegate;

  private Lock readLock = null;
  private Lock writeLock = null;

  /**
   * Create a new default lock
   */
  public ConnectionLock() {
    this(0, null);
  }

  /**
   * Create a new lock with specified mode
   */
  public ConnectionLock(int mode, String name) {
    this.mode = mode;
    if (this.mode == 1) {
      delegate = new NamedLock(name);
    } else {
      ReadWriteLock lock = new ReentrantReadWriteLock();
      readLock = lock.readLock();
      writeLock = lock.writeLock();
    }
  }

  public void lock() throws ConnectorException {
    lockWithTimeout(1000);
  }

  /**
   * The timeout is passed only to the named lock; the read/write lock blocks without limit.
   */
  public void lockWithTimeout(int timeout) throws ConnectorException {
    if (mode == 1) {
      delegate.lockRead(timeout);
    } else {
      readLock.lock();
    }
  }

  public void unlock() throws ConnectorException {
    if (mode == 1) {
      delegate.unlockRead();
    } else {
      readLock.unlock();
    }
  }

  public void lockWrite() throws ConnectorException {
    lockWriteWithTimeout(1000);
  }

  public void lockWriteWithTimeout(int timeout) throws ConnectorException {
    if (mode == 1) {
      delegate.lockWrite(timeout);
    } else {
      writeLock.lock();
    }
  }

  public void unlockWrite() throws ConnectorException {
    if (mode == 1) {
      delegate.unlockWrite();
    } else {
      writeLock.unlock();
    }
  }

  /**
   * Only the named lock reports errors; in read/write mode this always returns null.
   */
  public ConnectorException getLastError() {
    if (mode == 1 && delegate != null) {
      return delegate.getLastError();
    }
    return null;
  }
}
