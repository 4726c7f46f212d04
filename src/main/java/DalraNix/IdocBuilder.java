package DalraNix;

/**
 * The IDoc builder (type 7).
 */
public class IdocBuilder extends EdiBuilder {
  @Override
  public int getType() {
    return 7;
  }
}
