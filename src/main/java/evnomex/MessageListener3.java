package evnomex;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Receives the contents of decoded messages, one callback per kind of update. Parameter meanings
 * follow the message fields that feed them, such as offsets and sizes taken straight from the
 * payload.
 */
public interface MessageListener3 {
  void onDirectory(Playlist playlist);
  void onTrack(Track track);
  void onFolderTree(TrackGroup root);
  void onConfig(NowPlayingInfo info);
  void onCount(int total);
  void onFlag(boolean enable);
  void onItems(MediaList items, int offset);
  void onStringList(ArrayList<String> strings);
  void onBitmap(Bitmap bitmap, byte[] hash);
  void onText(String text);
  void onPlaybackState(PlayerState playbackState);
  void onPosition(int position);
  void onLayout(boolean enable, byte mode, boolean compact, short hSize,
                short vSize, ArrayList<ShortPair> controls);
  void onModeChange(boolean enable, Status.DisplayMode mode,
                    Status.ConnectionState connectionState, int cpuFreq);
  void onDataBlock(int offset, int totalSize, boolean hasRating,
                   byte[] data);
  void onRecord(String name, String extra, byte[] id, int player, int offset,
                byte type);
  void onCommand(Status.ResultCode resultCode);
  void onStop();
  void onPause();
  void onNamedBlob(String type, byte[] data);
}
