package DalraNix;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The parameters of a request: input values by name (a name may hold one value a row), objects by
 * name, and the output: the current record, the input record, and the records committed so far.
 */
public class RequestParams {
  private final ParameterList inputs = new ParameterList();

  private final Map<String, Object> objects = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

  private ResponseRecord currentRecord = new ResponseRecord();

  private final ResponseRecord inputRecord = new ResponseRecord();

  private final ArrayList<ResponseRecord> records = new ArrayList<ResponseRecord>();

  public ParameterList getInputs() {
    return this.inputs;
  }

  /** Adds one value to the name (the next row's value when the name already holds some). */
  public void addValue(String name, String value) {
    this.inputs.add(new QueryParameter(name, java.sql.Types.VARCHAR, value));
  }

  /** The name's first value, or null. */
  public String getValue(String name) {
    return this.inputs.getValueAt(name, 0);
  }

  public int getCount(String name) {
    return this.inputs.getCount(name);
  }

  public String getValueAt(String name, int index) {
    return this.inputs.getValueAt(name, index);
  }

  public Object getObject(String name) {
    return this.objects.get(name);
  }

  public void setObject(String name, Object value) {
    this.objects.put(name, value);
  }

  public ResponseRecord getCurrentRecord() {
    return this.currentRecord;
  }

  public void setCurrentRecord(ResponseRecord record) {
    this.currentRecord = record;
  }

  public ResponseRecord getInputRecord() {
    return this.inputRecord;
  }

  public void setOutput(String name, String value) {
    this.currentRecord.put(name, value);
  }

  /** Commits the current record to the output and starts a new one in the same mode. */
  public void commitRecord() {
    this.records.add(this.currentRecord);
    this.currentRecord = new ResponseRecord();
    this.currentRecord.setDiffMode(this.records.get(this.records.size() - 1).isDiffMode());
  }

  /** The committed records. */
  public ArrayList<ResponseRecord> getRecords() {
    return this.records;
  }
}
