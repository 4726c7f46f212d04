package DalraNix;

/**
 * A value that holds a boolean, shared by the bindings that hold the store.
 */
public class BooleanStore extends BooleanValue {
  private boolean value;

  public boolean get() {
    return this.value;
  }

  public void set(boolean value) {
    this.value = value;
  }
}
