/*
 * Parses a type 36 body into a hash and optional lyrics, using the same layout as LyricsMessage.
 * Any underflow inside read, including the explicit one below, becomes ProtocolException from the
 * constructor.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class LyricsMessage2 extends Message {
  @Override
  public int getType() { return 36; }
  
  private byte[] hash;
  private String lyrics;
  
  String getLyrics() { return lyrics; }
  byte[] getHash() { return hash; }
  
  /**
   * Layout: a 4-byte lyrics length, a 16-byte hash, then the lyrics bytes with no terminator. A length
   * of zero or less leaves the lyrics null.
   */
  private void read(ByteBuffer buffer) {
    int length = buffer.getInt();
    this.hash = new byte[16];
    buffer.get(this.hash);
    if (length > 0) {
      // The length is compared with the bytes left before the array is allocated. A bad length
      // therefore fails as underflow without first creating an array of that size; for example,
      // 1000 against 10 remaining bytes throws at once.
      if (length > buffer.remaining())
        throw new BufferUnderflowException();
      byte[] lyricsBytes = new byte[length];
      buffer.get(lyricsBytes);
      this.lyrics = Utf8Codec.fromBytes(lyricsBytes);
    }
  }
  
  LyricsMessage2(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) {
      this.hash = null;
      this.lyrics = null;
      throw new ProtocolException();
    }
  }
}
