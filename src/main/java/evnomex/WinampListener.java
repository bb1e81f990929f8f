/*
 * Callback interface that WinampDispatcher drives, one method per decoded message type.
 * Implementers get plain values rather than Message objects.
 */
package evnomex;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Receives the contents of decoded messages, one callback per kind of update. Parameter meanings
 * follow the message fields that feed them, such as offsets and sizes taken straight from the
 * payload.
 */
public interface WinampListener {
  void onPlaylistInfo(Playlist playlist);
  void onTrack(Track track);
  void onSavedPlaylists(TrackGroup root);
  void onNowPlayingInfo(NowPlayingInfo info);
  void onPlayingIndexChanged(int index);
  void onSessionActive(boolean enable);
  /**
   * requestId holds a LibraryMessage revision or a CollectionMessage version.
   */
  void onMediaList(MediaList items, int requestId);
  void onEqualizerPresets(ArrayList<String> strings);
  /**
   * hash is the ArtworkMessage token.
   */
  void onImage(Bitmap bitmap, byte[] hash);
  void onTextMessage(String text);
  void onPlayerState(PlayerState playbackState);
  void onPlaylistChanged(int position);
  void onEqualizer(boolean enabled, byte maxDb, boolean sendOnRelease, short max,
                short preamp, ArrayList<ShortPair> bands);
  void onTimerChanged(boolean enable, Status.SleepTimerMode mode,
                    Status.SleepTimerAction action, int minutes);
  /**
   * passwordRequired comes from HelloMessage.isEnabled, and salt is its session key.
   */
  void onLoginRequest(int major, int minor, boolean passwordRequired,
                   byte[] salt);
  void onAlbumCover(String album, String artist, byte[] cover, int position, int imageType,
                byte generation);
  void setResultCode(Status.ResultCode resultCode);
  /**
   * These two take no arguments; they answer the payload-less types 12 and 23.
   */
  void onSavedPlaylistsChanged();
  void onKeepAlive();
  void onLyrics(String lyrics, byte[] hash);
}
