/*
 * Holds one saved playlist entry as SavedPlaylistsMessage reads it: id, count, two flags and a
 * title.
 */
package evnomex;

/**
 * This is a plain holder; every field defaults to zero, false or null until it is assigned.
 */
public class SavedPlaylist {
	
    public String title;
    public int id;
    public int count;
	public boolean isFolder;
	public boolean isProtected;
	
}
