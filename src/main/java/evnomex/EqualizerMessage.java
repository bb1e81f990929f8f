package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class EqualizerMessage extends Message {
  @Override
  public int getType() { return 48; }
  
  private ArrayList<ShortPair> entries;
  
  ArrayList<ShortPair> getEntries() { return entries; }
  
  private byte mode;
  private short width;
  private short height;
  private boolean compact;
  private boolean visible;
  
  byte getMode() { return mode; }
  short getWidth() { return width; }
  short getHeight() { return height; }
  boolean isCompact() { return compact; }
  boolean isVisible() { return visible; }
  
  private void read(ByteBuffer buffer) {
    // A signed byte, so counts above 127 come out negative and are rejected below.
    int numEntries = buffer.get();
    visible = buffer.get() != 0;
    this.mode = buffer.get();
    // Only the low bit of this byte is used.
    compact = (buffer.get() & 1) != 0;
    this.width = buffer.getShort();
    this.height = buffer.getShort();
    buffer.getShort();
    // The header is 10 bytes. The count is checked against bytes, not entries, so with 4 bytes per
    // entry a short buffer can still underflow inside the loop.
    if (numEntries < 0 || numEntries > buffer.remaining())
      throw new BufferUnderflowException();
    entries = new ArrayList<ShortPair>(numEntries);
    for (int i = 0; i != numEntries; ++i) {
      this.entries.add(new ShortPair(buffer.getShort(), buffer.getShort()));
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
