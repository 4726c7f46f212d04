/*
 * Checks small connector utilities, one behaviour per test: tiered buffer acquisition and reuse,
 * in-process and named connection locks, result-set id allocation and wrap-around, a map ordered
 * by a caller-defined key comparison, frame dispatch, status forwarding, and WhereCondition
 * matching. Each test creates its own instances; the only sharing is between the two locks that
 * use the same name inside the named-lock test.
 */
package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.jupiter.api.Test;

class UtilitiesTest {

  @Test
  void bufferPoolChoosesTierAndRoundsOversizedRequests() {
    // A request up to a tier's size gets that tier, so 1024 still fits the first. A request above
    // the largest tier is rounded up: 65537 and 131072 both give 131072.
    BufferPool pool = new BufferPool(1024, 8192, 65536);
    assertEquals(1024, pool.acquire(1).getCapacity());
    assertEquals(1024, pool.acquire(1024).getCapacity());
    assertEquals(8192, pool.acquire(2000).getCapacity());
    assertEquals(65536, pool.acquire(8193).getCapacity());
    assertEquals(131072, pool.acquire(65537).getCapacity());
    assertEquals(131072, pool.acquire(131072).getCapacity());
  }

  @Test
  void bufferPoolReusesReleasedBuffers() {
    BufferPool pool = new BufferPool(16, 32, 64);
    PooledBuffer small = pool.acquire(10);
    small.release();
    // A released buffer is handed out again once for its tier; the next request gets a fresh one.
    assertSame(small, pool.acquire(5));
    assertNotSame(small, pool.acquire(5));

    PooledBuffer big = pool.acquire(100);
    big.release();
    // The oversized request of 100 got 128 bytes, so 200 cannot reuse it, while 65 fits and gets
    // the same buffer back.
    assertNotSame(big, pool.acquire(200));
    assertSame(big, pool.acquire(65));
  }

  @Test
  void inProcessLockLetsReadersShareAndWritersFollow() throws Exception {
    ConnectionLock lock = new ConnectionLock();
    // Read locks nest on one thread, and both unlocks are needed before the write lock is taken.
    lock.lock();
    lock.lockWithTimeout(10);
    lock.unlock();
    lock.unlock();
    lock.lockWrite();
    lock.unlockWrite();
    assertNull(lock.getLastError());
  }

  @Test
  void namedLockTimesOutAndKeepsTheLastError() throws Exception {
    // Two locks built with the same name contend with each other; the writer thread holds the lock
    // while the main thread's read attempt times out after 50 ms.
    ConnectionLock holder = new ConnectionLock(1, "shared-name");
    ConnectionLock other = new ConnectionLock(1, "shared-name");
    // locked makes sure the write lock is held before the read is tried, and done keeps it held
    // until the timeout has been checked.
    CountDownLatch locked = new CountDownLatch(1);
    CountDownLatch done = new CountDownLatch(1);
    Thread writer = new Thread(() -> {
      try {
        holder.lockWriteWithTimeout(1000);
        locked.countDown();
        done.await();
        holder.unlockWrite();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    });
    writer.start();
    locked.await();
    ConnectorException ex = assertThrows(ConnectorException.class, () -> other.lockWithTimeout(50));
    // The failure is kept on the lock that failed, not on the holder.
    assertSame(ex, other.getLastError());
    assertNull(holder.getLastError());
    done.countDown();
    writer.join();

    // Once the holder has released it, the other instance can take the write lock, and a lock
    // under a different name is not contended.
    other.lockWriteWithTimeout(1000);
    other.unlockWrite();
    new ConnectionLock(1, "another-name").lockWriteWithTimeout(10);
  }

  @Test
  void registryRegistersGetsAndUnregisters() throws Exception {
    ResultSetRegistry registry = new ResultSetRegistry();
    // Of the positional arguments, the registry copies the table Orders and the name Total into
    // its column record and stamps it with the connection id 7.
    ColumnInfo column = new ColumnInfo(1, "", "", "Orders", "", "Total", null, 12, 10, -1, -1,
        false, false, false, true, true, false, false, null, null, null);
    QueryInfo query = new QueryInfo(new QueryParameter[] {new QueryParameter("@p1", 12, "x")},
        new ColumnInfo[] {column});
    ResultSetInfo info = registry.register(7, "rs", query);
    assertEquals(1, info.id);
    assertSame(info, registry.get(1));
    assertEquals("@p1", info.parameterFields[0].name);
    // The parameter field length is 128 even though the value is one character.
    assertEquals(128, info.parameterFields[0].length);
    assertEquals(1, info.parameterValues.length);
    assertEquals("Orders", info.columnFields[0].table);
    assertEquals("Total", info.columnFields[0].originalName);
    assertEquals(7, info.columnFields[0].connectionId);
    registry.unregister(1);
    assertNull(registry.get(1));
  }

  @Test
  void registryIdsWrapAfterTheLargest() throws Exception {
    ResultSetRegistry registry = new ResultSetRegistry();
    QueryInfo query = new QueryInfo(new QueryParameter[0], new ColumnInfo[0]);
    long id = 0;
    // After registering and releasing an id 999999 times, the last id is 999999; the next ids wrap
    // to 0 and then 1, so 0 appears only after the wrap.
    for (int i = 0; i < 999999; i++) {
      id = registry.register(1, "rs", query).id;
      registry.unregister(id);
    }
    assertEquals(999999, id);
    assertEquals(0, registry.register(1, "rs", query).id);
    assertEquals(1, registry.register(1, "rs", query).id);
  }

  /**
   * Integer key whose comparison flips sign for DESCENDING; a null other always compares lower,
   * whatever the order.
   */
  static final class Key implements SortableKey {
    final int value;

    Key(int value) {
      this.value = value;
    }

    @Override
    public int compareWith(SortableKey other, SortOrder order) {
      if (other == null) {
        return 1;
      }
      int v = Integer.compare(this.value, ((Key) other).value);
      return order == SortOrder.DESCENDING ? -v : v;
    }
  }

  @Test
  void sortedKeyMapKeepsKeyOrderWithNullFirst() {
    SortedKeyMap<Key, String> map = new SortedKeyMap<Key, String>(SortOrder.DESCENDING);
    map.put(new Key(1), "one");
    map.put(new Key(3), "three");
    map.put(null, "none");
    map.put(new Key(2), "two");
    // Values come out in descending key order with the null key ahead of all of them: none, then
    // 3, 2, 1.
    assertEquals(List.of("none", "three", "two", "one"), new ArrayList<String>(map.values()));
    assertNull(map.getKeys().iterator().next());
  }

  @Test
  void handshakeDoneDispatchesItsFrameType() {
    List<Integer> frames = new ArrayList<Integer>();
    // process hands this message's frame type, 30, to the given consumer.
    new HandshakeDoneMessage().process(frames::add);
    assertEquals(List.of(30), frames);
  }

  @Test
  void statusForwarderPassesEventsOnlyToAListener() {
    List<String> events = new ArrayList<String>();
    StatusListener listener = (code, text) -> events.add(code + ":" + text);
    // Only a StatusListener receives the event; the plain Object does not, so its event is not
    // delivered.
    new StatusForwarder(listener, null).onStatus(5, "ready");
    new StatusForwarder(new Object(), null).onStatus(6, "dropped");
    assertEquals(List.of("5:ready"), events);
  }

  @Test
  void likeMatchesWholeTextAcrossLines() throws Exception {
    // % matches any run of characters, newlines included, and the pattern must cover the whole
    // text; a lone % also matches a null value.
    assertTrue(new WhereCondition("LIKE", "ab%yz").matches2("ab\ncd\nyz", null));
    assertFalse(new WhereCondition("LIKE", "ab%").matches2("xab", null));
    assertTrue(new WhereCondition("LIKE", "%").matches2(null, null));
    // ? matches exactly one character, so Jan matches and Jean does not.
    assertTrue(new WhereCondition("LIKE", "J?n").matches2("Jan", null));
    assertFalse(new WhereCondition("LIKE", "J?n").matches2("Jean", null));
    // other regular expression characters are literal
    assertTrue(new WhereCondition("LIKE", "a.(b%").matches2("a.(bc", null));
    assertFalse(new WhereCondition("LIKE", "a.c").matches2("abc", null));
  }

  @Test
  void comparisonsTakeThePatternAsTheLeftOperand() throws Exception {
    // "10" > "9" as numbers, though not as text.
    assertTrue(new WhereCondition(">", "9").matches2("10", null));
    // The value is the left side of the comparison: 10 < 9 is false, and 10.0 >= 10 holds
    // numerically.
    assertFalse(new WhereCondition("<", "9").matches2("10", null));
    assertTrue(new WhereCondition(">=", "10").matches2("10.0", null));
    assertTrue(new WhereCondition("<=", "b").matches2("a", null));
    assertTrue(new WhereCondition("<>", "a").matches2("b", null));
    // A condition built with no arguments matches an empty value.
    assertTrue(new WhereCondition().matches2("", null));
  }

  @Test
  void unknownOperatorIsAFault() {
    // An operator outside the supported set raises a SOAP fault that names it; <> is accepted, !=
    // is not.
    SoapFaultException ex = assertThrows(SoapFaultException.class,
        () -> new WhereCondition("!=", "a").matches2("a", null));
    assertEquals("Invalid operator !=", ex.getMessage());
  }
}
