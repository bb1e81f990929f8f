/*
 * Reads a type 35 body holding one 4-byte playlist number. The constructor converts a short buffer
 * into ProtocolException, so a built object always holds a value read from the buffer.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class PlaylistChangedMessage extends Message {
  @Override
  public int getType() { return 35; }
  
  private int playlist = -1;
  
  /**
   * Construction fails on a short buffer, so callers never see the initial -1.
   */
  PlaylistChangedMessage(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) { throw new ProtocolException(); }
  }
  
  public int getPlaylist() {
    return playlist;
  }
  
  /**
   * A signed 4-byte value, stored unchanged.
   */
  private void read(ByteBuffer buffer) {
    this.playlist = buffer.getInt();
  }
}
