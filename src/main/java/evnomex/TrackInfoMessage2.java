/*
 * Parses a type-51 payload into a new Track in one pass, reading from the buffer's current
 * position in the buffer's current byte order. All seven string lengths are read before any
 * string, and the strings then follow in that same order. Any read past the end becomes a
 * ProtocolException and leaves getTrack returning null.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Type 51: a WINAMP track, the one now playing or a playlist entry asked for by position. Fixed
 * fields, a 16-byte cover hash, seven 2-byte string lengths, then title, artist, album, album
 * artist, genre, composer and path, each followed by a zero byte, then a flags byte (bit 0: the
 * track now playing, which makes it complete).
 */
class TrackInfoMessage2 extends Message {
  @Override
  public int getType() { return 51; }

  private Track track;

  public Track getTrack() { return track; }

  private String readString(ByteBuffer buffer, short length) {
    String str = null;
    if (length != 0) {
      // A negative length, or one beyond the remaining bytes, is rejected here instead of failing
      // inside buffer.get.
      if (length < 0 || length > buffer.remaining())
        throw new BufferUnderflowException();
      byte[] bytes = new byte[length];
      buffer.get(bytes);
      str = Utf8Codec.fromBytes(bytes);
    }
    // The zero terminator is consumed even when the length is zero, which then gives null. Its
    // value is not checked.
    buffer.get();
    return str;
  }

  private void read(ByteBuffer buffer) {
    track = new Track();
    track.position = buffer.getInt();
    track.durationMs = buffer.getInt();
    track.year = buffer.getShort();
    track.trackNumber = buffer.getShort();
    track.trackCount = buffer.getShort();
    track.discNumber = buffer.getShort();
    track.discCount = buffer.getShort();
    track.bitrate = buffer.getShort();
    track.sampleRate = buffer.getShort();
    track.channels = buffer.get();
    track.rating = buffer.get();
    track.coverHash = new byte[16];
    buffer.get(track.coverHash);
    short[] lengths = new short[7];
    for (int i = 0; i != lengths.length; ++i)
      lengths[i] = buffer.getShort();
    track.title = readString(buffer, lengths[0]);
    track.artist = readString(buffer, lengths[1]);
    track.album = readString(buffer, lengths[2]);
    track.albumArtist = readString(buffer, lengths[3]);
    track.genre = readString(buffer, lengths[4]);
    track.composer = readString(buffer, lengths[5]);
    track.path = readString(buffer, lengths[6]);
    // Only bit 0 of the last byte is used; the other bits are ignored.
    track.complete = (buffer.get() & 0x01) != 0;
  }

  TrackInfoMessage2(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) {
      track = null;
      throw new ProtocolException();
    }
  }
}
