/*
 * Parses a type 41 body into a TrackGroup whose tracks list holds SavedPlaylist entries. read
 * fills the group header, creates the list, then calls readItem once per entry; each call appends
 * to queue.tracks, so queue and its list must exist before the loop. Any underflow, in the header
 * or in an entry, clears queue and becomes ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class SavedPlaylistsMessage extends Message {
  @Override
  public int getType() { return 41; }
  
  private TrackGroup queue;
  
  public TrackGroup getQueue() { return queue; }
  
  /**
   * Header: a 4-byte entry count, a separate 4-byte total stored as queue.count, a 2-byte flag
   * field and 2 ignored bytes. The two counts need not match.
   */
  private void read(ByteBuffer buffer) {
    queue = new TrackGroup();
    int count = buffer.getInt();
    queue.count = buffer.getInt();
    short flags = buffer.getShort();
    // Only bit 0 counts; for example, flags 0x0003 sets expanded to true and bit 1 is ignored.
    queue.expanded = (flags & 1) != 0;
    buffer.getShort();
    // Checked against bytes, not entries, so a short buffer can still underflow in readItem.
    if (count < 0 || count > buffer.remaining())
      throw new BufferUnderflowException();
    queue.tracks = new ArrayList<SavedPlaylist>(count);
    for (int i = 0; i != count; ++i) {
      readItem(buffer);
    }
  }
  
  /**
   * Each entry is 12 fixed bytes (4+4+2+2) followed by a string.
   */
  private void readItem(ByteBuffer buffer) {
    SavedPlaylist item = new SavedPlaylist();
    item.id = buffer.getInt();
    item.count = buffer.getInt();
    short flags = buffer.getShort();
    item.isFolder = (flags & 1) != 0;
    // Example: flags 3 marks the entry as both a folder and protected, and flags 2 marks it only
    // as protected.
    item.isProtected = (flags & 2) != 0;
    buffer.getShort();
    item.title = BufferStrings.readString(buffer);
    queue.tracks.add(item);
  }
  
  SavedPlaylistsMessage(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) {
      queue = null;
      throw new ProtocolException();
    }
  }
}
