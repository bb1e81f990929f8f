/*
 * Reads a type 11 body as one 4-byte playing index, the same message type as PlayingIndexMessage.
 * The constructor turns a buffer shorter than four bytes into ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class PlayingIndexMessage2 extends Message {
  @Override
  public int getType() { return 11; }
  
  private int index = -1;
  
  /**
   * Construction fails on a short buffer, so the initial -1 never reaches callers.
   */
  PlayingIndexMessage2(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) { throw new ProtocolException(); }
  }
  
  public int getIndex() {
    return index;
  }
  
  private void read(ByteBuffer buffer) {
    // A signed 4-byte value, stored unchanged.
    index = buffer.getInt();
  }
}
