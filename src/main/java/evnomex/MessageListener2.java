package evnomex;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface MessageListener2
{
	void onPause();
	void onResume();
	void onStop();
	void onIndex(int index);
	void onCount(int numItems);
	void onFlag(boolean flag);
	void onModeChange(boolean numVolumes, Status.DisplayMode mode, Status.ConnectionState connectionState,
		int screenSaverTimeout);
	void onStrings(ArrayList<String> strings);
	void onTrack(Track track);
	void onFolderTree(TrackGroup tracks);
	void onDirectory(Playlist playlist);
	void onPlaybackState(PlayerState state);
	void onItems(MediaList list, int revision);
	void onCommand(Status.ResultCode command);
	void onIdsList(ArrayList<Integer> ids, FolderList children);
	void onNamedBlob(String name, byte[] blob);
	void onRecord(String name, String artist, byte[] key, int startTime, int duration, byte flags);
	void onText(String text);
	void onBitmap(Bitmap bitmap, byte[] hash);
	void onDataBlock(int source, int type, boolean isComp, byte[] blob);
}
