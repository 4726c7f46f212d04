/*
 * Gives every name one process-wide ReentrantReadWriteLock kept in a static map, so instances
 * built with equal names contend for the same lock. Callers pair lockRead with unlockRead, or
 * lockWrite with unlockWrite. Each lock call waits up to its timeout, then stores the failure in
 * lastError and throws it.
 */
package DalraNix;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A read/write lock shared by every NamedLock of the same name. A wait that passes its timeout
 * (milliseconds) throws and is kept as the last error.
 */
class NamedLock {
  private static final ConcurrentHashMap<String, ReentrantReadWriteLock> LOCKS =
      new ConcurrentHashMap<String, ReentrantReadWriteLock>();

  private final String name;
  private final ReentrantReadWriteLock lock;
  private ConnectorException lastError;

  public NamedLock(String name) {
    // A null name shares the lock of the name "".
    this.name = name == null ? "" : name;
    // computeIfAbsent creates the lock only once even when threads race, so equal names never end
    // up with separate locks.
    this.lock = LOCKS.computeIfAbsent(this.name, k -> new ReentrantReadWriteLock());
  }

  public void lockRead(int timeout) throws ConnectorException {
    acquire(this.lock.readLock(), timeout);
  }

  public void unlockRead() {
    this.lock.readLock().unlock();
  }

  public void lockWrite(int timeout) throws ConnectorException {
    acquire(this.lock.writeLock(), timeout);
  }

  public void unlockWrite() {
    this.lock.writeLock().unlock();
  }

  public ConnectorException getLastError() {
    return this.lastError;
  }

  private void acquire(Lock target, int timeout) throws ConnectorException {
    boolean locked;
    try {
      locked = target.tryLock(timeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      locked = false;
    }
    if (!locked) {
      this.lastError = new ConnectorException("Timed out waiting for the lock '" + this.name + "'.");
      throw this.lastError;
    }
  }
}
