package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Type 28: a capability bitmask turned into NowPlayingInfo flags.
 */
class ConfigMessage extends Message {
  @Override
  public int getType() { return 28; }
  
  private NowPlayingInfo config;
  
  public NowPlayingInfo getConfig() {
    return config;
  }
  
  private void read(ByteBuffer buffer) {
    // A 64-bit field, but only bits 0 to 18, 21 and 22 are tested; bits 19, 20 and everything
    // above 22 are ignored.
    long bits = buffer.getLong();
    config = new NowPlayingInfo();
    config.hasTrack    = (bits & (1 <<  0)) != 0;
    config.hasArtist   = (bits & (1 <<  1)) != 0;
    config.hasAlbum    = (bits & (1 <<  2)) != 0;
    config.hasDuration = (bits & (1 <<  3)) != 0;
    config.hasPosition = (bits & (1 <<  4)) != 0;
    config.hasVolume   = (bits & (1 <<  5)) != 0;
    config.hasState = (bits & (1 << 6)) != 0;
    config.hasQueue = (bits & (1 << 7)) != 0;
    // Title is always on and lyrics off, whatever the bits say. Seek and extras 1 to 3 below are
    // likewise fixed to false.
    config.hasTitle = true;
    config.hasLyrics = false;
    config.hasRating = (bits & (1 << 8)) != 0;
    config.hasFavorite = (bits & (1 << 9)) != 0;
    // Bit numbers do not follow field order: playlist is bit 13, cover 10, format 16.
    config.hasPlaylist = (bits & (1 << 13)) != 0;
    config.hasCover = (bits & (1 << 10)) != 0;
    config.hasBitrate = (bits & (1 << 11)) != 0;
    config.hasFormat = (bits & (1 << 16)) != 0;
    config.hasSeek = false;
    config.hasRepeat = (bits & (1 << 12)) != 0;
    config.hasSort = (bits & (1 << 14)) != 0;
    config.hasLock = (bits & (1 << 15)) != 0;
    config.hasMute = (bits & (1 << 17)) != 0;
    config.hasSource = (bits & (1 << 18)) != 0;
    config.hasAlbumArt = (bits & (1 << 21)) != 0;
    config.hasExtra1 = false;
    config.hasExtra2 = false;
    config.hasExtra3 = false;
    config.hasExtra4 = (bits & (1 << 22)) != 0;
  }
  
  ConfigMessage(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) { throw new ProtocolException(); }
  }
}
