/*
 * Reads a single flag byte; only the value 1 counts as enabled, so 2 or 0xFF both give false.
 */
package evnomex;

import java.nio.ByteBuffer;

class FlagMessage2 extends Message {
  @Override
  public int getType() {
    return 3;
  }
  
  private boolean enabled;
  
  public boolean isEnabled() {
    return enabled;
  }
  
  FlagMessage2(ByteBuffer buffer) throws ProtocolException {
    if (buffer.remaining() < 1)
      throw new ProtocolException();
    enabled = buffer.get() == 1;
  }
}
