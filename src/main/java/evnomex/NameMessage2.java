/*
 * Reads a name string after skipping a 4-byte and a 2-byte field; a short buffer becomes
 * ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class NameMessage2 extends Message {
  String getName() { return name; }
  
  @Override
  public int getType() { return 47; }
  
  private String name;
  
  private void read(ByteBuffer buffer) {
    buffer.getInt(); // Not used.
    buffer.getShort(); // Not used.
    // The string starts six bytes into the payload.
    name = BufferStrings.readString(buffer);
  }
  
  NameMessage2(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) {
      throw new ProtocolException();
    }
  }
}
