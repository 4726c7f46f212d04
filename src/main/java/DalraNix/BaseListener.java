package DalraNix;

/**
 * The callbacks every component listener receives: status messages, certificate checks and
 * named data.
 */
public interface BaseListener {
  void onStatusMessage(String message);

  /** Setting accept[0] to true accepts the certificate. */
  void onCertificateCheck(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

  void onNamedData(String name, byte[] data);
}
