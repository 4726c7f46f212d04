package DalraNix;

/**
 * An OpenPGP key for PgpEngine: public and secret key rings, armored or binary, and the user id
 * that picks a key ring from them ("*" for any). A key with no key rings of its own is read from
 * the engine's key file, when one is set.
 */
public class PgpKey {
  final byte[] publicKey;
  final byte[] secretKey;
  final String userId;
  String name = "";
  private String alias = "";

  public PgpKey(byte[] publicKey, byte[] secretKey, String userId) {
    this.publicKey = publicKey;
    this.secretKey = secretKey;
    this.userId = userId;
  }

  /**
   * A public key given as text: it can encrypt and verify, but sign nothing.
   */
  public PgpKey(String publicKey) {
    this(CodecUtil.isEmpty(publicKey) ? null : CodecUtil.toBytes(publicKey), null, "*");
  }

  /**
   * The signer's name, written into the signatures this key makes.
   */
  public void setName(String value) {
    name = value;
  }

  /**
   * A label for the key.
   */
  public void setAlias(String value) {
    alias = value;
  }
}
