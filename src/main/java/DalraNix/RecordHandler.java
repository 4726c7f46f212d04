package DalraNix;

import java.util.ArrayList;

/**
 * Receives the records a SOAP response parser reads: each record as it is made current, then all
 * of them.
 */
public interface RecordHandler {
  void checkRowResult(RequestParams params) throws ConnectorException;

  void onResults(ArrayList<ResponseRecord> rows) throws ConnectorException;
}
