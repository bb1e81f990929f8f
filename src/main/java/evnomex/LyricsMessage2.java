package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class LyricsMessage2 extends Message {
  @Override
  public int getType() { return 36; }
  
  private byte[] hash;
  private String name;
  
  String getName() { return name; }
  byte[] getHash() { return hash; }
  
  /**
   * Layout: a 4-byte name length, a 16-byte hash, then the name bytes with no terminator. A length
   * of zero or less leaves the name null.
   */
  private void read(ByteBuffer buffer) {
    int length = buffer.getInt();
    this.hash = new byte[16];
    buffer.get(this.hash);
    if (length > 0) {
      if (length > buffer.remaining())
        throw new BufferUnderflowException();
      byte[] nameBytes = new byte[length];
      buffer.get(nameBytes);
      this.name = Utf8Codec.fromBytes(nameBytes);
    }
  }
  
  LyricsMessage2(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) {
      this.hash = null;
      this.name = null;
      throw new ProtocolException();
    }
  }
}
