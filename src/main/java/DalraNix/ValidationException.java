package DalraNix;

/**
 * Criteria that cannot be honoured, with the code and message of the check that refused them.
 */
class ValidationException extends ConnectorException {
  public ValidationException(String code, String message) {
    super(code, message);
  }
}
