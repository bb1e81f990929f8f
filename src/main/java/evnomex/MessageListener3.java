package evnomex;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Receives the contents of decoded messages, one callback per kind of update. Parameter meanings
 * follow the message fields that feed them, such as offsets and sizes taken straight from the
 * payload.
 */
public interface MessageListener3 {
  void onPlaylistInfo(Playlist playlist);
  void onTrack(Track track);
  void onTrackGroup(TrackGroup root);
  void onNowPlayingInfo(NowPlayingInfo info);
  void onVolumeChanged(int total);
  void onSessionActive(boolean enable);
  void onMediaList(MediaList items, int offset);
  void onPlaylistNamesReceived(ArrayList<String> strings);
  void onImage(Bitmap bitmap, byte[] hash);
  void onTextMessage(String text);
  void onPlayerState(PlayerState playbackState);
  void onPong(int position);
  void onPlaylistReceived(boolean enable, byte mode, boolean compact, short hSize,
                short vSize, ArrayList<ShortPair> controls);
  void onTimerChanged(boolean enable, Status.DisplayMode mode,
                    Status.ConnectionState connectionState, int cpuFreq);
  void onLoginRequest(int offset, int totalSize, boolean hasRating,
                   byte[] data);
  void onMediaInfoReceived(String name, String extra, byte[] id, int player, int offset,
                byte type);
  void setResultCode(Status.ResultCode resultCode);
  void onTrackGroupsCleared();
  void onKeepAlive();
  void onDataMessage(String type, byte[] data);
}
