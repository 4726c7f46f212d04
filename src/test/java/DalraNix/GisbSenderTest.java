/*
 * Exercises the GISB sender end to end. It builds the multipart form from the two parties and the
 * EDI data, posts it to a local receiver or to a file, signs and encrypts the payload with OpenPGP
 * keys, parses and checks receipts, and handles the text options and log files. One RSA key ring
 * is generated before any test: its public ring becomes the sender's key, and its secret ring both
 * serves as the sender's certificate and decrypts output directly with Bouncy Castle. A receiver
 * started by a test is stopped after it. Helpers parse written forms back into parts and find them
 * by field name.
 */
package DalraNix;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.*;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.*;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GisbSenderTest {
  /**
   * The EDI payload that the form and crypto checks compare, byte for byte, with the input-data
   * content.
   */
  static final String EDI = "ISA*00*SENDER*ZZ~IEA*1*000000001~";
  static byte[] publicKey;
  static byte[] secretKey;
  static PGPSecretKeyRing secretRing;
  @TempDir Path dir;
  /**
   * Set only by tests that start a receiver; otherwise it stays null and stopReceiver skips it.
   */
  GisbReceiver receiver;

  /** A PGP provider (mode 0) whose signature check always fails. */
  public static class Refuser {
    /**
     * Always returning false makes a provider-mode receipt check fail with code 732.
     */
    public boolean verifySignature(byte[] signature, byte[] data) {
      return false;
    }
  }

  @BeforeAll
  static void makeKeys() throws Exception {
    RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
    // Public exponent 65537, a 2048-bit modulus and certainty 12 for the prime tests.
    rsa.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 12));
    PGPKeyPair pair = new BcPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, rsa.generateKeyPair(), new Date());
    // A positive self-certification signed with SHA-256, using SHA-1 as the key checksum and no
    // passphrase encryptor, so the private key later extracts with a null decryptor.
    PGPKeyRingGenerator rings = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, pair, "gisb <g@example.com>",
        new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1), null, null,
        new BcPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), null);
    publicKey = rings.generatePublicKeyRing().getEncoded();
    secretRing = rings.generateSecretKeyRing();
    secretKey = secretRing.getEncoded();
  }

  @AfterEach
  void stopReceiver() {
    if (receiver != null) {
      receiver.stop();
    }
  }

  GisbSender sender() {
    return sender(null);
  }

  /**
   * Sets both parties, the EDI bytes, the public ring as key and the secret ring as certificate. A
   * missing party or missing data makes post fail with 651.
   */
  GisbSender sender(Object listener) {
    GisbSender s = new GisbSender(listener, null);
    s.setDataFrom("123456789");
    s.setDataTo("987654321");
    s.ediData.setData(bytes(EDI));
    s.setKeyData(publicKey);
    s.setCertificateData(secretKey);
    return s;
  }

  String startReceiver() throws Exception {
    // The port is read back with getPort after start to build the URL.
    receiver = new GisbReceiver(0);
    receiver.start();
    return "http://127.0.0.1:" + receiver.getPort() + "/gisb";
  }

  /* Posts to a file without the header block and parses the form with the MessageHeaders. */
  MimeMultipart postToFile(GisbSender s) throws Exception {
    Path file = dir.resolve("request.txt");
    // Both options must be set in this order: with IncludeHeaders off the file holds only the
    // body, so the boundary has to come from MessageHeaders.
    s.config("IncludeHeaders=false");
    s.config("PostToFile=" + file);
    return parse(s.config("MessageHeaders"), Files.readAllBytes(file));
  }

  static MimeMultipart parse(String contentType, byte[] data) {
    MimeMultipart form = new MimeMultipart(null, null);
    form.setContentType(contentType);
    form.setData(data);
    form.parse();
    return form;
  }

  static List<String> names(MimeMultipart form) {
    List<String> names = new ArrayList<>();
    for (MimePart part : form.getParts()) {
      String headers = part.getHeaders();
      // Seven is the length of ` name="`, so the substring runs from the field name to its closing
      // quote; for example `form-data; name="from"` gives "from".
      int at = headers.indexOf(" name=\"") + 7;
      names.add(headers.substring(at, headers.indexOf('"', at)));
    }
    return names;
  }

  static MimePart inputData(MimeMultipart form) {
    // The part is found by name because its position differs between versions 1.6 and 1.4.
    return form.getPart(names(form).indexOf("input-data"));
  }

  static byte[] bytes(String text) {
    // ISO-8859-1 maps each byte to one char and back, so binary payloads and signed bytes survive
    // the trip through String.
    return text.getBytes(StandardCharsets.ISO_8859_1);
  }

  static String text(byte[] data) {
    return new String(data, StandardCharsets.ISO_8859_1);
  }

  PgpCryptoProcessor processor(String contentType, byte[] data) {
    PgpCryptoProcessor p = new PgpCryptoProcessor(null, null);
    p.setSigningKey(publicKey);
    p.setSecretKey(secretKey);
    p.setContentType(contentType);
    p.setData(data);
    return p;
  }

  /* Decrypts with Bouncy Castle, through any compressed layer, to the literal text. */
  static String decrypt(byte[] message) throws Exception {
    // The first entry of the encrypted-data list is taken as public-key encrypted data, and its
    // key ID selects the matching secret key.
    PGPPublicKeyEncryptedData data = (PGPPublicKeyEncryptedData) ((PGPEncryptedDataList) new BcPGPObjectFactory(
        PGPUtil.getDecoderStream(new ByteArrayInputStream(message))).nextObject()).get(0);
    PGPPrivateKey key = secretRing.getSecretKey(data.getKeyID()).extractPrivateKey(null);
    Object o = new BcPGPObjectFactory(data.getDataStream(new BcPublicKeyDataDecryptorFactory(key))).nextObject();
    // Compressed layers can nest, so each is unwrapped until the literal packet appears.
    while (o instanceof PGPCompressedData) {
      o = new BcPGPObjectFactory(((PGPCompressedData) o).getDataStream()).nextObject();
    }
    return text(((PGPLiteralData) o).getDataStream().readAllBytes());
  }

  Path receiptFile(String text) throws Exception {
    return Files.write(dir.resolve("receipt.txt"), bytes(text));
  }

  int receiptError(GisbSender s, String receipt) throws Exception {
    Path file = receiptFile(receipt);
    // Processes a receipt written to a temp file and returns the code of the CodecException it has
    // to raise.
    return assertThrows(CodecException.class, () -> s.config("ProcessReceiptFile=" + file)).getCode();
  }

  static List<Path> logFiles(Path logs, String prefix) throws Exception {
    try (var list = Files.list(logs)) {
      // Sorted by path so the order of several logs from one run is stable.
      return list.filter(p -> p.getFileName().toString().startsWith(prefix)).sorted().toList();
    }
  }

  @Test
  void postSendsTheFormToTheUrlAndKeepsTheReceipt() throws Exception {
    GisbSender s = sender();
    s.setUrl(startReceiver());
    s.post();
    // Compared in lower case so the header's letter case does not matter.
    assertTrue(s.headers.toLowerCase().contains("content-type: text/plain"), s.headers);
    s.parseReceipt();
    assertEquals("ok", s.requestStatus);
    assertFalse(s.transactionId.isEmpty());
    // The parsed receipt keeps its headers apart from the payload: it reads back as a receipt file.
    String id = s.transactionId;
    // Feeding the kept receipt back in as a file gives the same transaction id, so receiptData
    // keeps headers and body in receipt-file form.
    s.config("ProcessReceiptFile=" + receiptFile(text(s.receiptData)));
    assertEquals(id, s.transactionId);
  }

  @Test
  void listenerHearsTheTransferAndTheStatus() throws Exception {
    List<String> events = new ArrayList<>();
    // A dynamic proxy implements the listener interface and records only the transfer start,
    // transfer end and status calls with their arguments.
    GisbSender s = sender(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { GisbSenderListener.class },
        (proxy, method, args) -> {
          if (method.getName().matches("on(Start|End)Transfer|onStatus")) {
            events.add(method.getName() + Arrays.toString(args));
          }
          return null;
        }));
    s.setUrl(startReceiver());
    s.post();
    // The first transfer pair carries 0 and comes before the status line's three parts; the later
    // pair carries 1.
    assertEquals(List.of("onStartTransfer[0]", "onEndTransfer[0]", "onStatus[HTTP/1.1, 200, OK]", "onStartTransfer[1]",
        "onEndTransfer[1]"), events);
  }

  @Test
  void missingPartyOrDataIs651() {
    // Each sender lacks exactly one thing (from, to or the EDI data), and each one fails with 651.
    GisbSender[] senders = { sender(), sender(), sender() };
    senders[0].setDataFrom("");
    senders[1].setDataTo("");
    senders[2].ediData.setData(null);
    for (GisbSender s : senders) {
      assertEquals(651, assertThrows(CodecException.class, s::post).getCode());
    }
  }

  @Test
  void formFieldsKeepTheirOrderFor16And14() throws Exception {
    GisbSender s = sender();
    s.setReceiptTo("mailto:r@example.com");
    MimeMultipart form = postToFile(s);
    // Version 1.6 with a receipt address gives these eight fields in this order; the version field
    // is third and holds "1.6".
    assertEquals(List.of("from", "to", "version", "receipt-disposition-to", "receipt-report-type", "input-format",
        "input-data", "receipt-security-selection"), names(form));
    assertEquals("1.6", text(form.getPart(2).getData()));
    MimePart data = inputData(form);
    assertTrue(data.getHeaders().contains("filename=\"edi.dat\""));
    assertEquals("Content-Type: application/edi-x12\r\n", data.getContentType());
    assertEquals(EDI, text(data.getData()));

    // Version 1.4 drops the version and receipt fields and keeps four. The ContentType option sets
    // the input-data part's content type.
    s.setVersion("1.4");
    s.config("ContentType=application/edifact");
    form = postToFile(s);
    assertEquals(List.of("from", "to", "input-format", "input-data"), names(form));
    assertEquals("Content-Type: application/edifact\r\n", inputData(form).getContentType());
  }

  @Test
  void postToFileWritesTheHeaderBlock() throws Exception {
    GisbSender s = sender();
    s.setUrl(startReceiver());
    Path file = dir.resolve("request.txt");
    // The header block is included by default, and the option reads back capitalised.
    assertEquals("True", s.config("IncludeHeaders"));
    s.config("PostToFile=" + file);
    String written = text(Files.readAllBytes(file));
    int end = written.indexOf("\r\n\r\n") + 4;
    assertTrue(written.startsWith("POST /gisb HTTP/1.1\r\n"), written);
    assertTrue(written.contains("Content-Type: multipart/form-data; boundary=\""));
    // Content-Length equals the character count after the first blank line, which is the body
    // alone, because each ISO-8859-1 char is one byte.
    assertTrue(written.substring(0, end).contains("Content-Length: " + (written.length() - end) + "\r\n"));
    // MessageHeaders is empty when the header block was written into the file itself.
    assertEquals("", s.config("MessageHeaders"));
    // Without the header block (postToFile), the form is parsed with the MessageHeaders.
    // PostToFile sent nothing: the receiver's first transaction is the post's.
    s.post();
    s.parseReceipt();
    // The id is the first transaction number, zero-padded to twelve digits.
    assertEquals("000000000001", s.transactionId);
  }

  @Test
  void signedPostVerifiesAndEncryptedPostDecrypts() throws Exception {
    GisbSender s = sender();
    s.setSignOutgoing(true);
    MimePart part = inputData(postToFile(s));
    assertTrue(part.getContentType().contains("multipart/signed"));
    // The signed part's own headers serve as the content type for verification, which gives back
    // the original EDI.
    PgpCryptoProcessor check = processor(part.getHeaders(), part.getData());
    assertTrue(check.verify());
    assertEquals(EDI, text(check.getData()));

    s = sender();
    s.setEncryptOutgoing(true);
    part = inputData(postToFile(s));
    assertTrue(part.getContentType().contains("multipart/encrypted"));
    MimeMultipart encrypted = parse(part.getHeaders(), part.getData());
    // The first part carries the version line. The second is the PGP message, whose literal holds
    // the part's content type, a blank line and the EDI.
    assertEquals("Version: 1\r\n", text(encrypted.getPart(0).getData()));
    assertEquals("Content-Type: application/edi-x12\r\n\r\n" + EDI, decrypt(encrypted.getPart(1).getData()));
  }

  @Test
  void signedReceiptVerifiesAndAChangedOneFails() throws Exception {
    // Signs a receipt body with the same keys to make a valid multipart/signed receipt: head is
    // its content type line and body is the signed multipart.
    PgpCryptoProcessor signer = processor("Content-Type: text/plain\r\n", bytes("request-status=ok*\r\ntrans-id=T-77*\r\n"));
    signer.sign(true);
    String head = signer.getContentType().trim();
    String body = text(signer.getData());

    GisbSender s = sender();
    s.setReceiptTo("mailto:r@example.com");
    // With a receipt requested, the signed receipt is accepted and the fields ending in "*" are
    // parsed.
    s.config("ProcessReceiptFile=" + receiptFile(head + "\r\n\r\n" + body));
    assertEquals("ok", s.requestStatus);
    assertEquals("T-77", s.transactionId);

    s = sender();
    Path logs = dir.resolve("logs");
    s.setLogFolder(logs.toString());
    // Changing one character breaks the signature with 665, and the log file records the OpenPGP
    // error text.
    assertEquals(665, receiptError(s, head + "\r\n\r\n" + body.replace("T-77", "T-78")));
    String log = text(Files.readAllBytes(logFiles(logs, "").get(0)));
    assertTrue(log.contains("OPENPGP---\r\nThe signature does not match the data."), log);

    s = sender();
    s.config("ContentTypeInReceiptPayload=true");
    // With ContentTypeInReceiptPayload, the receipt's own headers come first and the signed
    // content type sits in the payload; headers end up holding multipart/signed.
    s.config("ProcessReceiptFile=" + receiptFile("X-Id: 1\r\n\r\n" + head + "\r\n" + body));
    assertTrue(s.headers.contains("multipart/signed"), s.headers);
    assertEquals("T-77", s.transactionId);
  }

  @Test
  void receiptErrorCodes() throws Exception {
    // A status other than ok gives 662. A receipt with no header block and a missing file both
    // give 305, and a PKCS#7 signed receipt gives 733.
    assertEquals(662, receiptError(sender(), "Content-Type: text/plain\r\n\r\nrequest-status=EEDM101*\r\ntrans-id=9*"));
    assertEquals(305, receiptError(sender(), "request-status=ok*"));
    assertEquals(305, assertThrows(CodecException.class,
        () -> sender().config("ProcessReceiptFile=" + dir.resolve("none.txt"))).getCode());
    assertEquals(733, receiptError(sender(),
        "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; boundary=b\r\n\r\n--b--"));

    GisbSender asked = sender();
    asked.setReceiptTo("mailto:r@example.com");
    Path unsigned = receiptFile("Content-Type: text/plain\r\n\r\nrequest-status=ok*");
    // When a receipt was requested, an unsigned one is refused with this message.
    CodecException refused = assertThrows(CodecException.class, () -> asked.config("ProcessReceiptFile=" + unsigned));
    assertTrue(refused.getMessage().contains("signed receipt was requested"));

    PgpCryptoProcessor signer = processor("Content-Type: text/plain\r\n", bytes("request-status=ok*"));
    signer.sign(true);
    GisbSender provider = sender();
    // Provider type 0 loads the class by its binary name, with $ for a nested class, and Refuser's
    // failed check gives 732.
    provider.config("PGPProviderType=0");
    provider.config("PGPProvider=DalraNix.GisbSenderTest$Refuser");
    assertEquals(732, receiptError(provider, signer.getContentType().trim() + "\r\n\r\n" + text(signer.getData())));
  }

  @Test
  void optionsAnswerTheirQueriesAndTakeTheirValues() {
    GisbSender s = sender();
    for (String name : new String[] { "DontQuoteBoundary", "AllowBlankLineBeforeHeaders", "DontFoldHeaders",
        "ExtractResponse", "EncryptHeaders", "ContentTypeInReceiptPayload", "SignHeaders", "VerifyHeaders",
        "PGPCombineSignAndEncrypt", "ValidatePGPParams", "AllowOldPacketType", "ForceV3Signature",
        "IncludeMIMEHeadersForPayload", "CloseInputStream" }) {
      // Each boolean option is read, flipped and read back. "" + boolean writes lower case, so
      // these options echo "true" or "false", unlike IncludeHeaders' "False".
      String flipped = "" + !Boolean.parseBoolean(s.config(name));
      s.config(name + "=" + flipped);
      assertEquals(flipped, s.config(name), name);
    }
    // Text options echo exactly as given, including the password's spaces.
    String[][] values = { { "ContentType", "application/edifact" }, { "User", "gisb" }, { "Password", " p w " },
        { "LogFilename", "%Timestamp%-out" }, { "AuthScheme", "1" }, { "PGPProviderType", "0" }, { "LogLevel", "3" },
        { "PGPProvider", "DalraNix.GisbSenderTest$Refuser" } };
    for (String[] v : values) {
      s.config(v[0] + "=" + v[1]);
      assertEquals(v[1], s.config(v[0]), v[0]);
    }
    s.config("IncludeHeaders=false");
    assertEquals("False", s.config("IncludeHeaders"));
    s.config("LogOptions=Payload,Errors");
    // LogOptions reads back in lower case.
    assertEquals("payload,errors", s.config("LogOptions"));
    assertThrows(CodecException.class, () -> s.config("NoSuchOption"));
  }

  @Test
  void logFilesFollowLogFilenameAndLogOptions() throws Exception {
    GisbSender s = sender();
    s.setUrl(startReceiver());
    Path logs = dir.resolve("logs");
    s.setLogFolder(logs.toString());
    // The placeholders take the transaction id and a 17-digit timestamp, and the log gets a .log
    // extension.
    s.config("LogFilename=%TransactionId%-%Timestamp%");
    s.transactionId = "T9";
    s.post();
    List<Path> files = logFiles(logs, "");
    assertEquals(1, files.size(), files.toString());
    String name = files.get(0).getFileName().toString();
    assertTrue(name.matches("T9-\\d{17}\\.log"), name);
    String log = text(Files.readAllBytes(files.get(0)));
    for (String mark : new String[] { "Originator: 123456789", "---BEGIN REQUEST---", "POST /gisb HTTP/1.1",
        "---BEGIN RESPONSE---", "request-status=ok*", "---BEGIN EDI DATA---" }) {
      assertTrue(log.contains(mark), mark);
    }

    s.config("LogOptions=Payload,Errors");
    s.transactionId = "T10";
    // Posting to a folder fails with 1224. With Payload,Errors logging this writes a payload file
    // holding the EDI and a .err file starting "FAILURE: ", both prefixed T10-.
    assertEquals(1224, assertThrows(CodecException.class, () -> s.config("PostToFile=" + dir)).getCode());
    files = logFiles(logs, "T10-");
    assertEquals(2, files.size(), files.toString());
    assertEquals(EDI, text(Files.readAllBytes(files.get(0))));
    assertTrue(files.get(1).toString().endsWith(".err"));
    assertTrue(text(Files.readAllBytes(files.get(1))).startsWith("FAILURE: "));
  }
}
