package DalraNix;

/**
 * The base of SOAP connectors: the logger and timeout of the last request, and the request
 * parameters the connector works with.
 */
public abstract class BaseSoapConnector {
  protected Logger logger;

  protected int timeout;

  protected RequestParams requestParams;

  /**
   * Sets the connector to its starting state; the request parameters are kept only when asked.
   */
  protected void initialize(boolean keepParams) {
    this.logger = null;
    this.timeout = 0;
    if (!keepParams) {
      this.requestParams = null;
    }
  }
}
