package DalraNix;

import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * A writer that encodes its characters in a charset to an output sink, through a buffer of the
 * given size. A character that can't be encoded (a lone surrogate, or one the charset lacks) is
 * written as the replacement text; with no replacement, as the charset's own replacement bytes.
 */
public class CharStreamWriter extends Writer {
  private final CharBuffer pending;

  private final ByteBuffer bytes;

  private final CharsetEncoder encoder;

  private final byte[] replacement;

  private final OutputSink out;

  public CharStreamWriter(int bufferSize, String charset, String replacement, OutputSink out) {
    Charset cs = Charset.forName(charset);
    this.encoder = cs.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
    this.replacement = replacement == null ? this.encoder.replacement() : replacement.getBytes(cs);
    this.pending = CharBuffer.allocate(Math.max(2, bufferSize));
    this.bytes = ByteBuffer.allocate((int) (this.pending.capacity() * this.encoder.maxBytesPerChar()) + 16);
    this.out = out;
  }

  @Override
  public void write(char[] cbuf, int off, int len) throws IOException {
    while (len > 0) {
      int n = Math.min(len, this.pending.remaining());
      this.pending.put(cbuf, off, n);
      off += n;
      len -= n;
      if (!this.pending.hasRemaining()) {
        encode(false);
      }
    }
  }

  // Encodes the pending characters; without endOfInput a trailing high surrogate waits for its pair.
  private void encode(boolean endOfInput) throws IOException {
    this.pending.flip();
    while (true) {
      CoderResult result = this.encoder.encode(this.pending, this.bytes, endOfInput);
      if (result.isError()) {
        drain();
        this.out.write(this.replacement);
        this.pending.position(this.pending.position() + result.length());
      } else if (result.isOverflow()) {
        drain();
      } else {
        break;
      }
    }
    if (endOfInput) {
      this.encoder.flush(this.bytes);
    }
    drain();
    this.pending.compact();
  }

  private void drain() throws IOException {
    this.out.write(this.bytes.array(), 0, this.bytes.position());
    this.bytes.clear();
  }

  @Override
  public void flush() throws IOException {
    encode(false);
    this.out.flush();
  }

  @Override
  public void close() throws IOException {
    encode(true);
    this.out.close();
  }
}
