package DalraNix;

/**
 * The CSV builder (type 5).
 */
public class CsvBuilder extends EdiBuilder {
  @Override
  public int getType() {
    return 5;
  }
}
