/*
 * Adds an artist, a track count and a year to the name an Entry already holds, and reports itself
 * as EntryType.FOLDER.
 */
package evnomex;

/**
 * One album of an AlbumList (library list type 6). name is the album title; an album without an
 * artist has artist null.
 */
public class FolderEntry extends Entry {
	public String artist;
	/**
	 * The number of tracks; 0 if unknown.
	 */
	public short count;
	public short year;
	
	@Override
	public EntryType getType() {
		return EntryType.FOLDER;
	}
	
}
