/*
 * Signs, encrypts or signs and encrypts the byte array set as input, and checks a detached
 * signature over it, using Bouncy Castle OpenPGP. Settings and key lists are fields that reset
 * restores to their defaults. Callers fill the key lists, set the input data and then call one
 * operation; the write operations replace outputData, while verification only throws or returns.
 * Every operation goes through run, which reports a failure to the listener and rethrows it as
 * CodecException. Keys come from each PgpKey's own bytes, or otherwise from the key file, filtered
 * by user id in rings.
 */
package DalraNix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.DSAPublicBCPGKey;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyRing;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyKeyEncryptionMethodGenerator;

/**
 * OpenPGP signing, encryption and signature verification of in-memory data, through Bouncy
 * Castle. Failures are reported to the listener and thrown as CodecException.
 */
public class PgpEngine extends CodecComponent {
  /**
   * May be null; run then only throws.
   */
  private final CodecEventListener listener;
  private final List<PgpKey> signingKeys = new ArrayList<PgpKey>();
  private final List<PgpKey> recipientKeys = new ArrayList<PgpKey>();
  private final List<PgpKey> verifyKeys = new ArrayList<PgpKey>();
  private boolean autoSelectDsaHash;
  /**
   * Set only through config. While it is null, verifySignature fails at once.
   */
  private byte[] detachedSignatureData;
  private int compressionLevel;
  private boolean overwrite;
  private boolean clearSign;
  private boolean asciiArmor;
  private boolean detachedSignature;
  private String passphrase;
  private String keyFile;
  private String hashAlgorithm;
  private byte[] inputData;
  private byte[] outputData;

  public PgpEngine(CodecEventListener listener, Object configuration) {
    super(configuration);
    this.listener = listener;
    reset();
  }

  /**
   * Drops the keys and data and restores every setting to its default.
   */
  public void reset() {
    signingKeys.clear();
    recipientKeys.clear();
    verifyKeys.clear();
    autoSelectDsaHash = false;
    detachedSignatureData = null;
    // write adds ZIP compression whenever the level is above zero, for signed and for encrypted
    // messages.
    compressionLevel = 6;
    overwrite = false;
    clearSign = false;
    asciiArmor = false;
    detachedSignature = false;
    passphrase = "";
    keyFile = "";
    hashAlgorithm = "sha256";
    inputData = new byte[0];
    outputData = new byte[0];
  }

  /**
   * Takes a "Name=Value" setting: AutoSelectDSASignatureHashAlgorithm (a DSA key signs with the
   * hash its size calls for) or DetachedSignatureData (the signature to verify, as hexadecimal
   * text).
   */
  public void config(String setting) {
    // Without '=' the whole text is the name and the value is empty. For example,
    // "AutoSelectDSASignatureHashAlgorithm" alone sets the flag to false, because
    // Boolean.parseBoolean("") is false.
    int eq = setting.indexOf('=');
    String name = eq < 0 ? setting : setting.substring(0, eq);
    String value = eq < 0 ? "" : setting.substring(eq + 1);
    if (name.equalsIgnoreCase("AutoSelectDSASignatureHashAlgorithm")) {
      // Only "true", in any case, turns the flag on; "yes" or "1" turn it off.
      autoSelectDsaHash = Boolean.parseBoolean(value);
    } else if (name.equalsIgnoreCase("DetachedSignatureData")) {
      detachedSignatureData = CodecUtil.fromHexString(value);
    } else {
      // This throws directly rather than through run, so the listener is not told about unknown
      // settings.
      throw new CodecException(0, "Unknown setting: " + name);
    }
  }

  /**
   * The ZIP compression level (1 to 9) of written messages; 0 writes them uncompressed.
   */
  public void setCompressionLevel(int value) {
    compressionLevel = value;
  }

  /**
   * These lists are returned live. Callers add keys to them directly, and reset clears them.
   */
  public List<PgpKey> getSigningKeys() {
    return signingKeys;
  }

  public List<PgpKey> getRecipientKeys() {
    return recipientKeys;
  }

  public List<PgpKey> getVerifyKeys() {
    return verifyKeys;
  }

  /**
   * Kept with the settings; output goes to memory, so there is no file to overwrite.
   */
  public void setOverwrite(boolean value) {
    overwrite = value;
  }

  /**
   * Signs in text mode (line endings made canonical), as clear-signed messages are.
   */
  public void setClearSign(boolean value) {
    clearSign = value;
  }

  public void setAsciiArmor(boolean value) {
    asciiArmor = value;
  }

  /**
   * The passphrase of the secret key.
   */
  public void setPassphrase(String value) {
    passphrase = value;
  }

  /**
   * A file of key rings, read for keys that have none of their own.
   */
  public void setKeyFile(String value) {
    keyFile = value;
  }

  /**
   * md5, sha1, ripemd160, sha224, sha256, sha384 or sha512, in any case.
   */
  public void setHashAlgorithm(String value) {
    hashAlgorithm = value;
  }

  public void setInputData(byte[] value) {
    inputData = value;
  }

  public byte[] getOutputData() {
    return outputData;
  }

  /**
   * Whether sign writes the signature alone instead of a signed message.
   */
  public void setDetachedSignature(boolean value) {
    detachedSignature = value;
  }

  public void sign() {
    // With detachedSignature on, this writes only the signature packet; otherwise it writes a
    // one-pass signed literal message.
    run(() -> write(false, true));
  }

  public void encrypt() {
    run(() -> write(true, false));
  }

  public void signAndEncrypt() {
    // detachedSignature has no effect here, because write only detaches a signature when it is not
    // encrypting.
    run(() -> write(true, true));
  }

  /**
   * Checks the detached signature (DetachedSignatureData) over the input data with the verify
   * keys; throws when it does not check.
   */
  public void verifySignature() {
    run(() -> {
      if (detachedSignatureData == null) {
        throw new CodecException(0, "No detached signature is set.");
      }
      // Only the first object is read. factory decodes the data through PGPUtil.getDecoderStream,
      // so both armored and binary signatures are accepted.
      Object packet = factory(detachedSignatureData).nextObject();
      if (!(packet instanceof PGPSignatureList)) {
        throw new CodecException(0, "The detached signature data holds no signature.");
      }
      // Only the first signature in the list is checked.
      PGPSignature signature = ((PGPSignatureList) packet).get(0);
      PGPPublicKey key = null;
      for (PgpKey verifyKey : verifyKeys) {
        for (PGPKeyRing ring : rings(verifyKey)) {
          // The first ring that holds the signature's key id wins, taking verify keys and their
          // rings in order. Later rings are still read but cannot replace it.
          key = key != null ? key : ring.getPublicKey(signature.getKeyID());
        }
      }
      if (key == null) {
        throw new CodecException(0, "No verify key matches the signature.");
      }
      signature.init(new BcPGPContentVerifierBuilderProvider(), key);
      signature.update(inputData);
      if (!signature.verify()) {
        throw new CodecException(0, "The signature does not match the data.");
      }
    });
  }

  /**
   * Lets operation bodies throw checked exceptions from Bouncy Castle and from file reading, so
   * that run can convert them.
   */
  private interface Action {
    void run() throws Exception;
  }

  private void run(Action action) {
    try {
      action.run();
    } catch (Exception e) {
      if (listener != null) {
        listener.onError(CodecException.messageOf(e));
      }
      // A CodecException passes through unchanged. Any other exception is wrapped in a new
      // CodecException built from it and its message.
      throw (e instanceof CodecException) ? (CodecException) e : new CodecException(e, 0, CodecException.messageOf(e));
    }
  }

  /*
   * Writes the output: a detached signature, or a literal message of the input that may be
   * signed (one-pass), compressed and encrypted to the recipient keys.
   */
  private void write(boolean encrypt, boolean sign) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The streams are layered bytes, optional armor, optional encryption, optional compression,
    // then literal data. They are closed innermost first further down.
    OutputStream armor = asciiArmor ? new ArmoredOutputStream(bytes) : bytes;
    OutputStream out = armor;
    // The signer is built before anything is written, so a missing signing key or a bad passphrase
    // fails before any output exists.
    PGPSignatureGenerator signer = sign ? signer() : null;

    PGPEncryptedDataGenerator encrypter = null;
    if (encrypt) {
      // AES-256 with an integrity packet; each recipient key adds one public-key method.
      encrypter = new PGPEncryptedDataGenerator(new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
          .setWithIntegrityPacket(true).setSecureRandom(new SecureRandom()));
      for (PgpKey recipient : recipientKeys) {
        PGPPublicKey key = encryptionKey(recipient);
        // A recipient with no usable encryption key adds no method and is skipped without a
        // message.
        if (key != null) {
          encrypter.addMethod(new BcPublicKeyKeyEncryptionMethodGenerator(key));
        }
      }
      // Opening with a buffer makes the encrypted packet use partial body lengths, so its total
      // size does not have to be known in advance.
      out = encrypter.open(out, new byte[1 << 16]);
    }

    // The signature is detached only when signing without encryption. It is written straight to
    // the armor or byte stream, with no literal packet and no compression.
    if (sign && detachedSignature && !encrypt) {
      signer.update(inputData);
      signer.generate().encode(out);
    } else {
      PGPCompressedDataGenerator compressor = null;
      if (compressionLevel > 0) {
        compressor = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP, compressionLevel);
        out = compressor.open(out);
      }
      if (sign) {
        // The one-pass packet goes before the literal data and the full signature goes after it,
        // which is the order a reader verifies in while streaming.
        signer.generateOnePassVersion(false).encode(out);
      }
      PGPLiteralDataGenerator literal = new PGPLiteralDataGenerator();
      // The literal packet has binary type, an empty file name and the current time. Its length is
      // known because the whole input is in memory.
      literal.open(out, PGPLiteralData.BINARY, "", inputData.length, new Date()).write(inputData);
      // Closing the literal generator ends its packet before the signature is appended.
      literal.close();
      if (sign) {
        signer.update(inputData);
        signer.generate().encode(out);
      }
      // The order of the closes matters: compressor, then encrypter, then armor, each flushing
      // into the next. Closing armor writes its footer; bytes itself needs no close.
      if (compressor != null) {
        compressor.close();
      }
    }
    if (encrypter != null) {
      encrypter.close();
    }
    if (armor != bytes) {
      armor.close();
    }
    // The output is read only after every layer is closed; reading it earlier would miss the
    // trailing packets.
    outputData = bytes.toByteArray();
  }

  private PGPSignatureGenerator signer() throws Exception {
    PGPSecretKey secret = null;
    PgpKey owner = null;
    // The first signing-capable secret key found is used, taking signing keys and their rings in
    // order. owner keeps the PgpKey it came from, so its name can be added.
    for (PgpKey key : signingKeys) {
      for (PGPKeyRing ring : rings(key)) {
        // Public rings give no candidates.
        Iterator<PGPSecretKey> keys = (ring instanceof PGPSecretKeyRing)
            ? ((PGPSecretKeyRing) ring).getSecretKeys() : new ArrayList<PGPSecretKey>().iterator();
        while (secret == null && keys.hasNext()) {
          PGPSecretKey candidate = keys.next();
          if (candidate.isSigningKey()) {
            secret = candidate;
            owner = key;
          }
        }
      }
    }
    if (secret == null) {
      throw new CodecException(0, "No signing key with a secret key is set.");
    }
    PGPPublicKey publicKey = secret.getPublicKey();
    int hash = hashTag(hashAlgorithm);
    // With a DSA key the hash follows the bit length of q. For example, q of 160 gives SHA1, 224
    // gives SHA224, and 256 gives SHA256.
    if (autoSelectDsaHash && publicKey.getAlgorithm() == PublicKeyAlgorithmTags.DSA) {
      int q = ((DSAPublicBCPGKey) publicKey.getPublicKeyPacket().getKey()).getQ().bitLength();
      hash = q <= 160 ? HashAlgorithmTags.SHA1 : (q <= 224 ? HashAlgorithmTags.SHA224 : HashAlgorithmTags.SHA256);
    }
    PGPSignatureGenerator generator = new PGPSignatureGenerator(
        new BcPGPContentSignerBuilder(publicKey.getAlgorithm(), hash), publicKey);
    // A clear-sign request signs canonical text; otherwise the input is signed as binary. The
    // passphrase decrypts the private key here, so a wrong passphrase throws into run.
    generator.init(clearSign ? PGPSignature.CANONICAL_TEXT_DOCUMENT : PGPSignature.BINARY_DOCUMENT,
        secret.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
            .build(passphrase.toCharArray())));
    // A non-empty owner name is stored as a hashed, non-critical signer user id subpacket.
    if (!CodecUtil.isEmpty(owner.name)) {
      PGPSignatureSubpacketGenerator subpackets = new PGPSignatureSubpacketGenerator();
      subpackets.addSignerUserID(false, owner.name);
      generator.setHashedSubpackets(subpackets.generate());
    }
    return generator;
  }

  /*
   * The first key whose self-signature or binding flags it for encryption; in a ring where no key
   * carries flags, the first key whose algorithm can encrypt.
   */
  private PGPPublicKey encryptionKey(PgpKey key) throws IOException {
    for (PGPKeyRing ring : rings(key)) {
      PGPPublicKey byAlgorithm = null;
      boolean flagged = false;
      for (Iterator<PGPPublicKey> keys = ring.getPublicKeys(); keys.hasNext(); ) {
        PGPPublicKey candidate = keys.next();
        // Only flags from signatures made by the ring's primary key count, which means
        // self-signatures and subkey bindings.
        int flags = keyFlags(candidate, ring.getPublicKey().getKeyID());
        if ((flags & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) != 0) {
          return candidate;
        }
        // Once any key in the ring carries flags, the ring can no longer fall back to choosing by
        // algorithm.
        flagged |= flags != 0;
        if (byAlgorithm == null && candidate.isEncryptionKey()) {
          byAlgorithm = candidate;
        }
      }
      // Otherwise the search moves on to the next ring; null is returned only when no ring gives a
      // key.
      if (!flagged && byAlgorithm != null) {
        return byAlgorithm;
      }
    }
    return null;
  }

  /* The key flags of the key's signatures made by the ring's primary key. */
  private static int keyFlags(PGPPublicKey key, long primaryKeyId) {
    int flags = 0;
    for (Iterator<PGPSignature> signatures = key.getSignatures(); signatures.hasNext(); ) {
      PGPSignature signature = signatures.next();
      // Signatures without hashed subpackets are ignored, and the flags of the rest are ORed
      // together.
      if (signature.getKeyID() == primaryKeyId && signature.getHashedSubPackets() != null) {
        flags |= signature.getHashedSubPackets().getKeyFlags();
      }
    }
    return flags;
  }

  /*
   * The key rings of a key (from the key file when it has none) whose user id matches.
   */
  private List<PGPKeyRing> rings(PgpKey key) throws IOException {
    List<PGPKeyRing> rings = new ArrayList<PGPKeyRing>();
    // Both the public and the secret bytes are read, so one PgpKey can give rings from both.
    byte[][] sources = { key.publicKey, key.secretKey };
    // The key file is used only when the key has neither kind of bytes, and it is read again on
    // every call.
    if (key.publicKey == null && key.secretKey == null && !CodecUtil.isEmpty(keyFile)) {
      sources = new byte[][] { Files.readAllBytes(Path.of(keyFile)) };
    }
    for (byte[] source : sources) {
      if (source == null || source.length == 0) {
        continue;
      }
      for (Object item : factory(source)) {
        // Objects that are not key rings, and rings whose user ids don't match, are skipped.
        if (item instanceof PGPKeyRing && hasUserId((PGPKeyRing) item, key.userId)) {
          rings.add((PGPKeyRing) item);
        }
      }
    }
    return rings;
  }

  private static boolean hasUserId(PGPKeyRing ring, String userId) {
    // An empty user id or "*" matches every ring.
    if (CodecUtil.isEmpty(userId) || userId.equals("*")) {
      return true;
    }
    for (Iterator<String> ids = ring.getPublicKey().getUserIDs(); ids.hasNext(); ) {
      // This is a case-sensitive substring match against the primary key's user ids. For example,
      // "Ops" matches "Ops Team".
      if (ids.next().contains(userId)) {
        return true;
      }
    }
    return false;
  }

  private static PGPObjectFactory factory(byte[] data) throws IOException {
    return new PGPObjectFactory(PGPUtil.getDecoderStream(new ByteArrayInputStream(data)),
        new BcKeyFingerprintCalculator());
  }

  private static int hashTag(String name) throws PGPException {
    switch (name.toLowerCase()) {
      case "md5":
        return HashAlgorithmTags.MD5;
      case "sha1":
        return HashAlgorithmTags.SHA1;
      case "ripemd160":
        return HashAlgorithmTags.RIPEMD160;
      case "sha224":
        return HashAlgorithmTags.SHA224;
      case "sha256":
        return HashAlgorithmTags.SHA256;
      case "sha384":
        return HashAlgorithmTags.SHA384;
      case "sha512":
        return HashAlgorithmTags.SHA512;
      default:
        // run wraps this PGPException in a CodecException and reports it to the listener.
        throw new PGPException("Unsupported hash algorithm: " + name);
    }
  }
}
