/*
 * Receives one callback per server message from FoobarDispatcher, with the fields already
 * unpacked. Some parameter names differ from what is passed: onAlbumCover's position, imageType
 * and generation receive the start time, duration and flags, and onMediaList's requestId receives
 * the list revision.
 */
package evnomex;

import android.graphics.Bitmap;

import java.util.ArrayList;

public interface FoobarListener
{
	void onKeepAlive();
	void onPlaylistChanged();
	void onSavedPlaylistsChanged();
	void onIndexChanged(int index);
	void onPlayingIndexChanged(int index);
	void onSessionActive(boolean flag);
	void onTimerChanged(boolean enabled, Status.SleepTimerMode mode, Status.SleepTimerAction action,
		int minutes);
	void onPlaybackOrders(ArrayList<String> strings);
	void onTrack(Track track);
	void onSavedPlaylists(TrackGroup tracks);
	void onPlaylistInfo(Playlist playlist);
	void onPlayerState(PlayerState state);
	void onMediaList(MediaList list, int requestId);
	void setResultCode(Status.ResultCode command);
	void onFolderListing(ArrayList<Integer> ids, FolderList children);
	void onLyrics(String lyrics, byte[] hash);
	void onAlbumCover(String album, String artist, byte[] cover, int position, int imageType, byte generation);
	void onTextMessage(String text);
	void onImage(Bitmap bitmap, byte[] hash);
	void onLoginRequest(int major, int minor, boolean passwordRequired, byte[] salt);
}
