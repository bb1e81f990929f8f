/*
 * Parses the current playlist: a track count, an optional index, then per track a 4-byte position
 * and a formatted title string.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class PlaylistMessage extends Message {
  public Playlist getPlaylist() { return playlist; }
  @Override
  public int getType() { return 31; }
  
  private Playlist playlist;
  
  private void read(ByteBuffer buffer, boolean hasIndex) {
    playlist = new Playlist();
    // Always marked current; this message carries no flags.
    playlist.current = true;
    int numTracks = buffer.getInt();
    playlist.index = hasIndex ? buffer.getInt() : -1;
    // Each track needs at least one byte, so a negative count or one above the bytes left is
    // rejected, which also keeps the != loop from running on a negative count.
    if (numTracks < 0 || numTracks > buffer.remaining())
      throw new BufferUnderflowException();
    playlist.tracks = new ArrayList<Track>(numTracks);
    for (int i = 0; i != numTracks; ++i) {
      Track track = new Track();
      track.position = buffer.getInt();
      track.formattedTitle = BufferStrings.readString(buffer);
      playlist.tracks.add(track);
    }
  }
  
  // With hasIndex, a 4-byte index precedes the tracks; otherwise the index
  // is set to -1.
  PlaylistMessage(ByteBuffer buffer, boolean hasIndex)
    throws ProtocolException
  {
    try {
      read(buffer, hasIndex);
    }
    catch (BufferUnderflowException ex) {
      playlist = null;
      throw new ProtocolException();
    }
  }
}
