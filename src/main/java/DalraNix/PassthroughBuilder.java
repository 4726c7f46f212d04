package DalraNix;

import java.util.ArrayList;

/**
 * Describes the cursor of a pass-through query: a basic row count, or the output columns and the
 * names of the input parameters bound to the query, for the request it reads them from.
 */
public class PassthroughBuilder {
  private final RequestParams params;

  private boolean basicCount = false;

  private String[] outputColumns = new String[0];

  private ArrayList<String> parameterBindings = new ArrayList<String>();

  public PassthroughBuilder(RequestParams params) {
    this.params = params;
  }

  public void setBasicCount() {
    this.basicCount = true;
  }

  public boolean isBasicCount() {
    return this.basicCount;
  }

  public void setOutputColumns(String[] outputColumns) {
    this.outputColumns = outputColumns;
  }

  public String[] getOutputColumns() {
    return this.outputColumns;
  }

  public void setParameterBindings(ArrayList<String> parameterBindings) {
    this.parameterBindings = parameterBindings;
  }

  public ArrayList<String> getParameterBindings() {
    return this.parameterBindings;
  }
}
