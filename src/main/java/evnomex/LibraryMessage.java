/*
 * Parses a library listing: a revision, an item count and a type byte that picks whether items are
 * plain names, album records or track records. Album and track records carry a byte count for
 * their variable part, so the readers mark the buffer, read the strings they know, then reset and
 * jump by that count.
 */
package evnomex;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class LibraryMessage extends Message {
  @Override
  public int getType() { return 19; }
  
  private MediaList library;
  private int revision;
  
  public MediaList getLibrary() { return library; }
  int getRevision() { return revision; }
  
  /**
   * Also rejects negative lengths, which a 16-bit length gives when its top bit is set.
   */
  private static void checkLength(ByteBuffer buffer, int length) {
    if (length < 0 || length > buffer.remaining())
      throw new BufferUnderflowException();
  }
  
  /**
   * Also used by CollectionMessage. Each record has a 20-byte fixed header before its strings.
   */
  static void readItems(ByteBuffer buffer, TrackList result, int length) {
    for (int i = 0; i < length; ++i) {
      Track item = new Track();
      short titleLen = buffer.getShort();
      short artistLen = buffer.getShort();
      short albumLen = buffer.getShort();
      item.discNumber = buffer.getShort();
      int skipBytes = buffer.getInt();
      // Scaled by 1000: a wire value of 215 becomes 215000.
      item.durationMs = buffer.getInt() * 1000;
      item.trackNumber = buffer.getShort();
      item.rating = buffer.get();
      byte itemFlags = buffer.get();
      // Mark the beginning of the strings, read them and the optional extra
      // fields, then reset to the mark and skip the whole variable part.
      ((Buffer) buffer).mark();
      // A zero length leaves the field unset, but the terminator byte after it is still consumed.
      if (titleLen != 0) {
        checkLength(buffer, titleLen);
        byte[] titleBytes = new byte[titleLen];
        buffer.get(titleBytes);
        item.title = Utf8Codec.fromBytes(titleBytes);
      }
      buffer.get(); // Null terminator.
      if (artistLen != 0) {
        checkLength(buffer, artistLen);
        byte[] artistBytes = new byte[artistLen];
        buffer.get(artistBytes);
        item.artist = Utf8Codec.fromBytes(artistBytes);
      }
      buffer.get(); // Null terminator.
      if (albumLen != 0) {
        checkLength(buffer, albumLen);
        byte[] albumBytes = new byte[albumLen];
        buffer.get(albumBytes);
        item.album = Utf8Codec.fromBytes(albumBytes);
      }
      buffer.get(); // Null terminator.
      // Bit 0 of the flags adds a folder id and a path string to the record.
      if ((itemFlags & 0x01) != 0) {
        item.folderId = buffer.getShort();
        short pathLen = buffer.getShort();
        if (pathLen != 0) {
          checkLength(buffer, pathLen);
          byte[] pathBytes = new byte[pathLen];
          buffer.get(pathBytes);
          item.path = Utf8Codec.fromBytes(pathBytes);
        }
        buffer.get(); // Null terminator.
      }
      ((Buffer) buffer).reset();
      // skipBytes counts from the mark, so bytes past the known fields are skipped; e.g. title 5,
      // artist 0, album 3 and no flag use 11 bytes, and skipBytes 15 skips 4 more.
      checkLength(buffer, skipBytes);
      ((Buffer) buffer).position(buffer.position() + skipBytes);
      result.add(item);
    }
  }
  
  /**
   * Album records (FolderEntry) have a 12-byte header (2+2+2+2+4: album and artist lengths, track
   * count, year, skip) and the same mark-and-skip scheme as track records.
   */
  private void readFolders(ByteBuffer buffer, AlbumList result, int numItems) {
    for (int i = 0; i < numItems; ++i) {
      FolderEntry item = new FolderEntry();
      short nameLen = buffer.getShort();
      short pathLen = buffer.getShort();
      item.count = buffer.getShort();
      item.year = buffer.getShort();
      int skipBytes = buffer.getInt();
      ((Buffer) buffer).mark();
      if (nameLen != 0) {
        checkLength(buffer, nameLen);
        byte[] nameBytes = new byte[nameLen];
        buffer.get(nameBytes);
        item.name = Utf8Codec.fromBytes(nameBytes);
      }
      buffer.get(); // Skip null terminator.
      if (pathLen != 0) {
        checkLength(buffer, pathLen);
        byte[] pathBytes = new byte[pathLen];
        buffer.get(pathBytes);
        // The second string is stored as the artist.
        item.artist = Utf8Codec.fromBytes(pathBytes);
      }
      buffer.get(); // Skip null terminator.
      ((Buffer) buffer).reset();
      checkLength(buffer, skipBytes);
      ((Buffer) buffer).position(buffer.position() + skipBytes);
      result.add(item);
    }
  }
  
  /**
   * Each name is one string read by BufferStrings.readString, in order.
   */
  private void readNames(ByteBuffer buffer, StringList result,
                         int numItems) {
    for (int i = 0; i < numItems; ++i) {
      result.add(BufferStrings.readString(buffer));
    }
  }
  
  private boolean read(ByteBuffer buffer) {
    this.revision = buffer.getInt();
    int numItems = buffer.getInt();
    int type = buffer.get();
    // The count is bounded by the bytes left after the type byte, before any list is sized with
    // it.
    checkLength(buffer, numItems);
    switch (type) {
      case  4: library = new ComposerList(numItems);
               readNames(buffer, (StringList)library, numItems); break;
      case  6: library = new AlbumList(numItems);
               readFolders(buffer, (AlbumList)library, numItems); break;
      case  0: library = new ArtistList(numItems);
               readNames(buffer, (StringList)library, numItems); break;
      case  2: library = new GenreList(numItems);
               readNames(buffer, (StringList)library, numItems); break;
      // Types 7 and 8 share the track layout; any other type makes read return false, which the
      // constructor turns into ProtocolException.
      case  7:
      case  8: library = new TrackList(numItems);
               readItems(buffer, (TrackList)library, numItems); break;
      default: return false;
    }
    return true;
  }
  
  LibraryMessage(ByteBuffer buffer) throws ProtocolException {
    try {
      if (!read(buffer))
        throw new ProtocolException();
    }
    catch (BufferUnderflowException ex) {
      // Only library is cleared; revision keeps whatever was read before the failure.
      this.library = null;
      throw new ProtocolException();
    }
  }
}
