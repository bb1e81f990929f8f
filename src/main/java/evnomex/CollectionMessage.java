/*
 * Parses a versioned collection of track records, reusing the track reader in LibraryMessage; any
 * underflow clears both fields and becomes ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class CollectionMessage extends Message {
  @Override
  public int getType() { return 25; }
  
  private MediaList library;
  private int version;
  
  public MediaList getLibrary() { return library; }
  int getVersion() { return version; }
  
  private void read(ByteBuffer buffer) {
    this.version = buffer.getInt();
    int numItems = buffer.getInt();
    // Each record takes at least one byte, so a negative count or one above the bytes left is
    // rejected before the list is sized with it.
    if (numItems < 0 || numItems > buffer.remaining())
      throw new BufferUnderflowException();
    library = new TrackList(numItems);
    LibraryMessage.readItems(buffer, (TrackList)library, numItems);
  }
  
  CollectionMessage(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) {
      this.library = null;
      this.version = 0;
      throw new ProtocolException();
    }
  }
}
