package DalraNix;

/**
 * The JSON tree builder (type 4).
 */
public class JsonTreeBuilder extends EdiBuilder {
  @Override
  public int getType() {
    return 4;
  }
}
