/*
 * Decodes the bytes of an input source into characters in the request's charset, putting the
 * replacement text in place of each malformed or unmappable byte run. read serves characters from
 * the decoded buffer and calls decodeMore until that buffer has text or decoding is done;
 * decodeMore tops up the byte buffer, decodes all it can and, at end of input, flushes the
 * decoder.
 */
package DalraNix;

import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * A reader that decodes the bytes of an input source in the charset of an HTTP request's reply.
 * Bytes that don't decode are read as the replacement text (U+FFFD when none is given).
 */
public class StreamReader extends Reader {
  private final InputSource in;

  private final CharsetDecoder decoder;

  private final String replacement;

  private final ByteBuffer bytes = ByteBuffer.allocate(8192);

  private final CharBuffer chars = CharBuffer.allocate(8192);

  private final StringBuilder decoded = new StringBuilder();

  private boolean endOfInput = false;

  private boolean done = false;

  public StreamReader(HttpRequest request, InputSource in, String replacement) {
    this.in = in;
    this.decoder = Charset.forName(request.getCharset()).newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT);
    this.replacement = replacement == null ? "\uFFFD" : replacement;
    // The byte buffer starts empty in read mode, so the first compact in decodeMore keeps nothing
    // and makes the whole array writable.
    this.bytes.flip();
  }

  @Override
  public int read(char[] cbuf, int off, int len) throws IOException {
    // One pass can decode nothing, such as when the bytes read end inside a multi-byte character,
    // so this loops until text appears or input is done.
    while (this.decoded.length() == 0 && !this.done) {
      decodeMore();
    }
    if (this.decoded.length() == 0) {
      return -1;
    }
    int n = Math.min(len, this.decoded.length());
    this.decoded.getChars(0, n, cbuf, off);
    this.decoded.delete(0, n);
    return n;
  }

  private void decodeMore() throws IOException {
    if (!this.endOfInput) {
      // compact moves undecoded bytes, such as a partial sequence, to the front so the next read
      // adds to them.
      this.bytes.compact();
      int n = this.in.read(this.bytes.array(), this.bytes.position(), this.bytes.remaining());
      if (n < 0) {
        this.endOfInput = true;
      } else {
        this.bytes.position(this.bytes.position() + n);
      }
      this.bytes.flip();
    }
    while (true) {
      this.chars.clear();
      // With endOfInput true, an incomplete sequence at the end is reported as an error instead of
      // being held for more bytes.
      CoderResult result = this.decoder.decode(this.bytes, this.chars, this.endOfInput);
      this.chars.flip();
      this.decoded.append(this.chars);
      // On an error the bad bytes are skipped by result.length(); on an overflow of the char
      // buffer the loop simply decodes again.
      if (result.isError()) {
        this.decoded.append(this.replacement);
        this.bytes.position(this.bytes.position() + result.length());
      } else if (result.isUnderflow()) {
        break;
      }
    }
    if (this.endOfInput) {
      this.chars.clear();
      this.decoder.flush(this.chars);
      this.chars.flip();
      this.decoded.append(this.chars);
      this.done = true;
    }
  }

  @Override
  public void close() throws IOException {
    this.in.close();
  }
}
