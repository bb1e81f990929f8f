/*
 * Parses type 48. A 10-byte header holds a signed count, an enabled byte, a max dB byte, a
 * send-on-release byte and three shorts, the last one skipped. After it comes one pair of shorts
 * per band. Any underflow becomes ProtocolException from the constructor.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class EqualizerMessage extends Message {
  @Override
  public int getType() { return 48; }
  
  private ArrayList<ShortPair> bands;
  
  ArrayList<ShortPair> getBands() { return bands; }
  
  private byte maxDb;
  private short max;
  private short preamp;
  private boolean sendOnRelease;
  private boolean enabled;
  
  byte getMaxDb() { return maxDb; }
  short getMax() { return max; }
  short getPreamp() { return preamp; }
  boolean isSendOnRelease() { return sendOnRelease; }
  boolean isEnabled() { return enabled; }
  
  private void read(ByteBuffer buffer) {
    // A signed byte, so counts above 127 come out negative and are rejected below.
    int numEntries = buffer.get();
    // Any nonzero byte counts as enabled.
    enabled = buffer.get() != 0;
    this.maxDb = buffer.get();
    // Only the low bit of this byte is used.
    sendOnRelease = (buffer.get() & 1) != 0;
    this.max = buffer.getShort();
    this.preamp = buffer.getShort();
    // Reads and drops the third short, so the bands start right after the 10-byte header.
    buffer.getShort();
    // The header is 10 bytes. The count is checked against bytes, not bands, so with 4 bytes per
    // entry a short buffer can still underflow inside the loop.
    if (numEntries < 0 || numEntries > buffer.remaining())
      throw new BufferUnderflowException();
    // For example, a count of 3 passes the check with 8 bytes left, but the third pair then
    // underflows.
    bands = new ArrayList<ShortPair>(numEntries);
    for (int i = 0; i != numEntries; ++i) {
      // Java evaluates arguments left to right, so the first short read becomes the pair's first
      // value.
      this.bands.add(new ShortPair(buffer.getShort(), buffer.getShort()));
    }
  }
  
  EqualizerMessage(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) {
      throw new ProtocolException();
    }
  }
}
