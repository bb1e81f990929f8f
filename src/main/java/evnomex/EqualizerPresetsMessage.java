/*
 * Parses type 49: a short count, an unused short, then that many zero-terminated UTF-8 preset
 * names read in order.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class EqualizerPresetsMessage extends Message {
  @Override
  public int getType() { return 49; }
  
  private ArrayList<String> names;
  
  ArrayList<String> getNames() { return this.names; }
  
  private void read(ByteBuffer buffer) {
    // Each name takes at least its terminator byte, so a count above the remaining bytes cannot be
    // valid.
    short length = buffer.getShort();
    buffer.getShort(); // Not used.
    // Bounds the list capacity before allocating; the strings themselves are read by
    // BufferStrings.
    if (length < 0 || length > buffer.remaining())
      throw new BufferUnderflowException();
    names = new ArrayList<String>(length);
    // A short counter is enough because the length is at most 32767.
    for (short i = 0; i < length; ++i) {
      names.add(BufferStrings.readString(buffer));
    }
  }
  
  /**
   * A name with no terminator underflows in readString and also ends as ProtocolException.
   */
  EqualizerPresetsMessage(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) { throw new ProtocolException(); }
  }
}
