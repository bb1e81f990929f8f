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
    config.hasLibrary  = (bits & (1 <<  2)) != 0;
    config.supportsSearch = (bits & (1 <<  3)) != 0;
    config.supportsComposers = (bits & (1 <<  4)) != 0;
    config.lyricsAvailable = (bits & (1 <<  5)) != 0;
    config.hasSleepTimer = (bits & (1 << 6)) != 0;
    config.powerControl = (bits & (1 << 7)) != 0;
    // The equalizer is always on and playback order off, whatever the bits say. Rename, folders, delete
    // and extra 3 below are likewise fixed to false: those are FOOBAR-only.
    config.equalizerAvailable = true;
    config.supportsPlaybackOrder = false;
    config.supportsPlaylistMenu = (bits & (1 << 8)) != 0;
    config.supportsClear = (bits & (1 << 9)) != 0;
    // Bit numbers do not follow field order: playlists is bit 13, enqueue 10, add 16.
    config.hasPlaylists = (bits & (1 << 13)) != 0;
    config.supportsEnqueue = (bits & (1 << 10)) != 0;
    config.hasSavedPlaylists = (bits & (1 << 11)) != 0;
    config.addEnabled = (bits & (1 << 16)) != 0;
    config.renameEnabled = false;
    config.deleteEnabled = (bits & (1 << 12)) != 0;
    config.dynamicEnabled = (bits & (1 << 14)) != 0;
    config.searchEnabled = (bits & (1 << 15)) != 0;
    config.active = (bits & (1 << 17)) != 0;
    config.hasSource = (bits & (1 << 18)) != 0;
    config.hasAlbumArt = (bits & (1 << 21)) != 0;
    config.supportsFolders = false;
    config.supportsDelete = false;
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
