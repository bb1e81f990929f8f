/*
 * Groups saved playlists with a count and an expanded flag.
 */
package evnomex;

import java.util.ArrayList;

public class TrackGroup {

	public boolean expanded;
	public int count;
	public ArrayList<SavedPlaylist> tracks;
	
}
