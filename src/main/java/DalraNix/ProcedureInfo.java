package DalraNix;

/**
 * A stored routine and the descriptions of its parameters.
 */
public class ProcedureInfo {
  private final String name;

  private final FieldDescription[] fields;

  public ProcedureInfo(String name, FieldDescription[] fields) {
    this.name = name;
    this.fields = fields;
  }

  public String getName() {
    return this.name;
  }

  public FieldDescription[] getFields() {
    return this.fields;
  }
}
