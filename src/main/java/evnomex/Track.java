/*
 * Plain mutable record of one track's metadata, with public fields and no logic. A decoder such as
 * TrackInfoMessage2 creates it and fills fields straight from a frame. Readers such as
 * TrackDetailsFragment treat zero numbers and null or empty strings as absent and skip them.
 */
package evnomex;

/**
 * One track: the one now playing (TrackInfoMessage on FOOBAR, TrackInfoMessage2 on WINAMP), a row of a
 * playlist (PlaylistMessage, TrackListMessage, DirectoryMessage) or of a library track list
 * (LibraryMessage, CollectionMessage, ItemsMessage). Each decoder fills only the fields its frame
 * carries; the others keep their defaults (0, false or null).
 */
public class Track {
	
	/**
	 * Only a complete track becomes RemoteController's current track and redraws the now-playing
	 * views, the details overlay and the position bar. Listeners still receive incomplete ones.
	 */
	public boolean complete;
	/**
	 * The track's position in its playlist, as the first int of every track record. Deleting a
	 * row moves the following positions down by one.
	 */
	public int position;
	/**
	 * -1 for the track now playing.
	 */
	public short index = -1;
	/**
	 * The id of the folder holding the file (TrackListMessage, LibraryMessage).
	 */
	public short folderId;
	
	public String title;
	public String artist;
	public String album;
	public String albumArtist;
	public String genre;
	public String composer;
	/**
	 * The file path or name; shown when there is no album.
	 */
	public String path;
	/**
	 * A display title from the server. When set, list rows and menu headers show it instead of the
	 * title.
	 */
	public String formattedTitle;
	/**
	 * The optional track-number text of the now-playing track (TrackInfoMessage).
	 */
	public String trackNumberText;
	/**
	 * The file format, e.g. "MP3".
	 */
	public String format;
	
	/**
	 * In milliseconds.
	 */
	public int durationMs;
	/**
	 * Zero, the default, is treated as no year.
	 */
	public short year;
	/**
	 * TrackDetailsFragment shows track and disc numbers only when nonzero, and a nonzero count
	 * turns track 3 of 12 into "3 / 12".
	 */
	public short trackNumber;
	public short trackCount;
	public short discNumber;
	public short discCount;
	/**
	 * 0 to 5 stars.
	 */
	public byte rating;
	/**
	 * kbps
	 */
	public short bitrate;
	/**
	 * kHz
	 */
	public short sampleRate;
	/**
	 * TrackInfoMessage2 reads channels from a single byte, so the value is sign-extended: 0xFF
	 * becomes -1.
	 */
	public short channels;
	public short bitDepth;
	public short playCount;
	public byte flags;
	
	/**
	 * The 16-byte hash that names this track's cover art and lyrics.
	 */
	public byte[] coverHash;
	
	public short composerLength;
	public int blockSize;
	
}
