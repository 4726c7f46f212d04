package DalraNix;

/**
 * The JSON builder (type 3).
 */
public class JsonBuilder extends EdiBuilder {
  @Override
  public int getType() {
    return 3;
  }
}
