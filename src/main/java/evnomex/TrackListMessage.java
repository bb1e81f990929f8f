/*
 * Parses a named playlist: a header with track count, index, name length and flags, the name, then
 * per track a 32-byte fixed record and four terminated strings. The flags set expanded and
 * current, and current must be set before the tracks are read because it decides where each
 * track's first string goes. Any bad length raises BufferUnderflowException, which the constructor
 * maps to ProtocolException with playlist cleared.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class TrackListMessage extends Message {
  public Playlist getPlaylist() { return playlist; }
  @Override
  public int getType() { return 50; }
  
  private Playlist playlist;
  
  private void read(ByteBuffer buffer) {
    playlist = new Playlist();
    int numTracks = buffer.getInt();
    playlist.index = buffer.getInt();
    short nameLen = buffer.getShort();
    byte flags = buffer.get();
    // Bit 0 can only set expanded; a clear bit leaves Playlist's own value.
    if ((flags & 1) != 0) playlist.expanded = true;
    playlist.current = (flags & 2) != 0;
    checkLength(buffer, nameLen);
    // The name is read even when its length is zero, giving an empty byte array.
    byte[] nameBytes = new byte[nameLen];
    buffer.get(nameBytes);
    playlist.name = Utf8Codec.fromBytes(nameBytes);
    buffer.get(); // Null terminator.
    // A negative count or one above the bytes left is rejected before the list is sized.
    checkLength(buffer, numTracks);
    playlist.tracks = new ArrayList<Track>(numTracks);
    for (int i = 0; i != numTracks; ++i) {
      readTrack(buffer);
    }
  }
  
  private static void checkLength(ByteBuffer buffer, int length) {
    if (length < 0 || length > buffer.remaining())
      throw new BufferUnderflowException();
  }
  
  private void readTrack(ByteBuffer buffer) {
    Track track = new Track();
    track.position = buffer.getInt();
    // Taken as-is, with no scaling, unlike the library track reader.
    track.durationMs = buffer.getInt();
    track.year = buffer.getShort();
    track.channels = buffer.get();
    track.rating = buffer.get();
    track.trackNumber = buffer.getShort();
    track.discNumber = buffer.getShort();
    track.bitrate = buffer.getShort();
    track.folderId = buffer.getShort();
    track.playCount = buffer.getShort();
    // A 16-bit field that is read and discarded.
    buffer.getShort();
    short nameLen = buffer.getShort();
    short displayArtistLen = buffer.getShort();
    short displayTitleLen = buffer.getShort();
    short fileNameLen = buffer.getShort();
    if (nameLen != 0) {
      checkLength(buffer, nameLen);
      byte[] nameBytes = new byte[nameLen];
      buffer.get(nameBytes);
      // The first string becomes formattedTitle for the current playlist, otherwise the artist.
      if (playlist.current)
        track.formattedTitle = Utf8Codec.fromBytes(nameBytes);
      else
        track.artist = Utf8Codec.fromBytes(nameBytes);
    }
    buffer.get(); // Null terminator.
    // The strings land in fields that differ from the length names: the second goes to title, the
    // third to album, the fourth to path.
    if (displayArtistLen != 0) {
      checkLength(buffer, displayArtistLen);
      byte[] artistBytes = new byte[displayArtistLen];
      buffer.get(artistBytes);
      track.title = Utf8Codec.fromBytes(artistBytes);
    }
    buffer.get(); // Null terminator.
    if (displayTitleLen != 0) {
      checkLength(buffer, displayTitleLen);
      byte[] titleBytes = new byte[displayTitleLen];
      buffer.get(titleBytes);
      track.album = Utf8Codec.fromBytes(titleBytes);
    }
    buffer.get(); // Null terminator.
    if (fileNameLen != 0) {
      checkLength(buffer, fileNameLen);
      byte[] fileNameBytes = new byte[fileNameLen];
      buffer.get(fileNameBytes);
      track.path = Utf8Codec.fromBytes(fileNameBytes);
    }
    buffer.get(); // Null terminator.
    playlist.tracks.add(track);
  }
  
  TrackListMessage(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) {
      playlist = null;
      throw new ProtocolException();
    }
  }
}
