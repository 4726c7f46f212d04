/*
 * Tests the PGP/MIME processor against Bouncy Castle. Signed multipart output has to verify and to
 * catch a changed byte, and header signing has to be switched on both sides. Unquoted boundaries
 * and base64 parts still verify, encrypted output decrypts with the generated key, and an
 * encryption subkey is chosen over the primary key. Provider mode routes signing, encryption and
 * verification through a loaded class. One RSA key ring, made before all tests, supplies both the
 * public and the secret key, and separate decryption helpers report the packet layers they meet.
 */
package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.*;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PgpCryptoProcessorTest {
  /**
   * The inner content type: verification gives it back, and encryption puts it in front of the
   * encrypted text.
   */
  static final String TYPE = "Content-Type: text/plain\r\n";
  static byte[] publicKey;
  static PGPSecretKeyRing secretRing;

  static PGPKeyPair rsaPair() throws Exception {
    RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
    rsa.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
    return new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), new Date());
  }

  /* A key ring of a primary key and, given flags, their self-signature. */
  static PGPKeyRingGenerator ring(String userId, PGPSignatureSubpacketVector flags) throws Exception {
    // Passing null flags leaves the self-signature with no key flags.
    return new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, rsaPair(), userId,
        new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), flags, null,
        new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), null);
  }

  static PGPSignatureSubpacketVector flags(int keyFlags) {
    PGPSignatureSubpacketGenerator flags = new PGPSignatureSubpacketGenerator();
    // Writes the key flags as a non-critical subpacket.
    flags.setKeyFlags(false, keyFlags);
    return flags.generate();
  }

  @BeforeAll
  static void makeKeys() throws Exception {
    PGPKeyRingGenerator rings = ring("test <t@example.com>", null);
    publicKey = rings.generatePublicKeyRing().getEncoded();
    secretRing = rings.generateSecretKeyRing();
  }

  static PgpCryptoProcessor processor(byte[] data, String contentType) throws Exception {
    PgpCryptoProcessor p = new PgpCryptoProcessor(null, null);
    p.setSigningKey(publicKey);
    p.setSecretKey(secretRing.getEncoded());
    p.setData(data);
    p.setContentType(contentType);
    return p;
  }

  static String text(byte[] b) {
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  /* Decrypts with Bouncy Castle; the result names the packets met before the literal text. */
  static String decrypt(byte[] message) throws Exception {
    PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) new BcPGPObjectFactory(
        PGPUtil.getDecoderStream(new ByteArrayInputStream(message))).nextObject()).get(0);
    PGPPrivateKey key = secretRing.getSecretKey(data.getKeyID()).extractPrivateKey(null);
    return read(new BcPGPObjectFactory(data.getDataStream(new BcPublicKeyDataDecryptorFactory(key))), null);
  }

  /**
   * Reads one packet level. A compressed packet adds "[zip]" and recurses over the decompressed
   * stream. A one-pass signature is initialised with the primary public key, fed the literal bytes
   * and checked against the trailing signature list, so a signed, uncompressed "both" gives
   * "[signed]both".
   */
  static String read(PGPObjectFactory f, PGPOnePassSignature ops) throws Exception {
    Object o = f.nextObject();
    if (o instanceof PGPCompressedData) {
      // The nested call starts with no one-pass signature, since any such list inside the
      // compressed layer is read there.
      return "[zip]" + read(new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream()), null);
    }
    if (o instanceof PGPOnePassSignatureList) {
      ops = ((PGPOnePassSignatureList) o).get(0);
      ops.init(new BcPGPContentVerifierBuilderProvider(), secretRing.getPublicKey());
      o = f.nextObject();
    }
    byte[] literal = ((PGPLiteralData) o).getDataStream().readAllBytes();
    if (ops == null) {
      return text(literal);
    }
    ops.update(literal);
    return (ops.verify(((PGPSignatureList) f.nextObject()).get(0)) ? "[signed]" : "[bad]") + text(literal);
  }

  @Test
  void signsAndVerifiesMultipart() throws Exception {
    PgpCryptoProcessor signer = processor("hello\r\n".getBytes(), TYPE);
    signer.sign(true);
    // The header carries micalg=sha256 and a quoted boundary and ends with CRLF.
    assertTrue(signer.getContentType().matches("(?s).*multipart/signed;.*micalg=sha256; boundary=\".+\"\r\n"));
    PgpCryptoProcessor verifier = processor(signer.getData(), signer.getContentType());
    assertTrue(verifier.verify());
    assertEquals("hello\r\n", text(verifier.getData()));
    assertEquals(TYPE, verifier.getContentType());
  }

  @Test
  void changedByteFailsVerification() throws Exception {
    PgpCryptoProcessor signer = processor("pay 100".getBytes(), TYPE);
    signer.sign(true);
    String changed = text(signer.getData()).replace("pay 100", "pay 900");
    PgpCryptoProcessor verifier = processor(changed.getBytes(StandardCharsets.ISO_8859_1), signer.getContentType());
    // Failure throws 665, yet the data has already been replaced with the unwrapped, changed
    // content.
    assertEquals(665, assertThrows(CodecException.class, verifier::verify).getCode());
    assertEquals("pay 900", text(verifier.getData()));
  }

  @Test
  void signedHeadersVerifyOnlyWithTheFlagOnBothSides() throws Exception {
    PgpCryptoProcessor signer = processor("data".getBytes(), TYPE);
    signer.setSignHeaders(true);
    signer.sign(true);
    PgpCryptoProcessor verifier = processor(signer.getData(), signer.getContentType());
    // Header signing covers the part's headers, so only a verifier with detached header checking
    // accepts it and a plain verifier fails with 665.
    verifier.setDetachedHeaderVerify(true);
    assertTrue(verifier.verify());
    PgpCryptoProcessor plain = processor(signer.getData(), signer.getContentType());
    assertEquals(665, assertThrows(CodecException.class, plain::verify).getCode());
  }

  @Test
  void unquotedBoundaryAndBase64PartsStillVerify() throws Exception {
    // The 0xFF byte checks that non-ASCII content survives base64 transfer encoding through the
    // round trip.
    PgpCryptoProcessor signer = processor("x\u00ff".getBytes(StandardCharsets.ISO_8859_1), TYPE);
    signer.setDontQuoteBoundary(true);
    signer.setEncodeTransfer(true);
    signer.sign(true);
    assertTrue(signer.getContentType().matches("(?s).*boundary=[^\"]+\r\n"));
    assertTrue(text(signer.getData()).contains("Content-Transfer-Encoding: base64"));
    PgpCryptoProcessor verifier = processor(signer.getData(), signer.getContentType());
    verifier.setEncodeTransfer(true);
    assertTrue(verifier.verify());
    assertEquals("x\u00ff", text(verifier.getData()));
  }

  @Test
  void encryptsMultipartWithHeaders() throws Exception {
    PgpCryptoProcessor p = processor("secret".getBytes(), TYPE);
    p.encrypt(true, false);
    assertTrue(p.getContentType().contains("multipart/encrypted; protocol=\"application/pgp-encrypted\""));
    MimeMultipart body = new MimeMultipart(null, null);
    body.setContentType(p.getContentType());
    body.setData(p.getData());
    body.parse();
    assertEquals("Version: 1\r\n", text(body.getPart(0).getData()));
    // With these arguments the result is compressed and holds the content type header, a blank
    // line and the text.
    assertEquals("[zip]" + TYPE + "\r\nsecret", decrypt(body.getPart(1).getData()));
  }

  @Test
  void signsAndEncryptsArmoredWithoutCompression() throws Exception {
    PgpCryptoProcessor p = processor("both".getBytes(), TYPE);
    p.setUseCompression(false);
    p.setAsciiArmor(true);
    p.encrypt(false, true);
    assertTrue(text(p.getData()).startsWith("-----BEGIN PGP MESSAGE-----"));
    // With compression off and armour on, the output is armoured text holding a signed literal
    // with no compressed layer.
    assertEquals("[signed]both", decrypt(p.getData()));
  }

  @Test
  void encryptsToTheSubkeyFlaggedForEncryption() throws Exception {
    // The primary key may only certify and sign, and the subkey is flagged for encryption. No
    // secret key is set, and the binary output is parsed directly.
    PGPKeyRingGenerator rings = ring("flags <f@example.com>", flags(KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA));
    PGPKeyPair subkey = rsaPair();
    rings.addSubKey(subkey, flags(KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE), null);
    PgpCryptoProcessor p = new PgpCryptoProcessor(null, null);
    p.setSigningKey(rings.generatePublicKeyRing().getEncoded());
    p.setData("to the subkey".getBytes());
    p.encrypt(false, false);
    PGPEncryptedDataList list = (PGPEncryptedDataList) new BcPGPObjectFactory(p.getData()).nextObject();
    assertEquals(subkey.getKeyID(), ((PGPPublicKeyEncryptedData) list.get(0)).getKeyID());
  }

  /**
   * Signing returns a SHA-256 digest, encryption XORs each byte with 0x5a, and verification
   * recomputes the digest and compares it.
   */
  public static class Provider {
    public byte[] sign(byte[] data) throws Exception {
      return MessageDigest.getInstance("SHA-256").digest(data);
    }

    public byte[] encrypt(byte[] data) {
      byte[] out = data.clone();
      for (int i = 0; i < out.length; i++) {
        out[i] ^= 0x5a;
      }
      return out;
    }

    public byte[] signAndEncrypt(byte[] data) throws Exception {
      return encrypt(sign(data));
    }

    public Boolean verifySignature(byte[] signature, byte[] data) throws Exception {
      return Arrays.equals(signature, sign(data));
    }
  }

  @Test
  void providerModeUsesTheLoadedClass() throws Exception {
    PgpCryptoProcessor signer = processor("via provider".getBytes(), TYPE);
    signer.setProviderMode(0);
    // Provider mode without a loaded class makes signing fail with 665.
    assertEquals(665, assertThrows(CodecException.class, () -> signer.sign(true)).getCode());
    signer.loadProvider(Provider.class.getName());
    signer.sign(true);
    PgpCryptoProcessor verifier = processor(signer.getData(), signer.getContentType());
    verifier.setProviderMode(0);
    verifier.loadProvider(Provider.class.getName());
    assertTrue(verifier.verify());
    // Changing "via" to "VIA" makes the provider check return false rather than throw 665 as the
    // built-in check does.
    verifier.setData(text(signer.getData()).replace("via", "VIA").getBytes());
    verifier.setContentType(signer.getContentType());
    assertFalse(verifier.verify());

    signer.setData("abc".getBytes());
    signer.encrypt(false, false);
    // Encryption in provider mode returns exactly the provider's bytes, with no MIME or PGP
    // wrapping.
    assertArrayEquals(new Provider().encrypt("abc".getBytes()), signer.getData());
    signer.setData(new byte[0]);
    // Empty data is refused with 665, and so is a class name that cannot be loaded.
    assertEquals(665, assertThrows(CodecException.class, () -> signer.encrypt(false, false)).getCode());
    assertEquals(665, assertThrows(CodecException.class, () -> signer.loadProvider("no.such.Provider")).getCode());
  }
}
