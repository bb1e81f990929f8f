package evnomex;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface MessageListener2
{
	void onKeepAlive();
	void onPong();
	void onTrackGroupsCleared();
	void onIndexChanged(int index);
	void onVolumeChanged(int numItems);
	void onSessionActive(boolean flag);
	void onTimerChanged(boolean numVolumes, Status.DisplayMode mode, Status.ConnectionState connectionState,
		int screenSaverTimeout);
	void onNameList(ArrayList<String> strings);
	void onTrack(Track track);
	void onTrackGroup(TrackGroup tracks);
	void onPlaylistInfo(Playlist playlist);
	void onPlayerState(PlayerState state);
	void onMediaList(MediaList list, int revision);
	void setResultCode(Status.ResultCode command);
	void onSelectionReceived(ArrayList<Integer> ids, FolderList children);
	void onDataMessage(String name, byte[] blob);
	void onMediaInfoReceived(String name, String artist, byte[] key, int startTime, int duration, byte flags);
	void onTextMessage(String text);
	void onImage(Bitmap bitmap, byte[] hash);
	void onLoginRequest(int source, int type, boolean isComp, byte[] blob);
}
