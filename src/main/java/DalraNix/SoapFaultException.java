package DalraNix;

/**
 * A fault reported by a SOAP call or by a condition that cannot be evaluated.
 */
public class SoapFaultException extends ConnectorException {
  public SoapFaultException(String message) {
    super(message);
  }
}
