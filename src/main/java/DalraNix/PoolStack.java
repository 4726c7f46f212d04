package DalraNix;

import java.util.ArrayDeque;

/**
 * A last-in, first-out stack of pooled items.
 */
class PoolStack<T> {
  private final ArrayDeque<T> items = new ArrayDeque<T>();

  public int count() {
    return this.items.size();
  }

  public T pop() {
    return this.items.pop();
  }

  public void push(T item) {
    this.items.push(item);
  }
}
