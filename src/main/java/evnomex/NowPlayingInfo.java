package evnomex;

/**
 * What the connected server offers, one flag per capability. The screens read these flags to show
 * or hide drawer items, buttons, pages and menu entries.
 *
 * A WINAMP server sends them as a bitmask (ConfigMessage, type 28); a FOOBAR server sends none,
 * and FoobarWriter.createDefaultSettings supplies fixed values instead. Both set every field, in
 * the declaration order below. The notes give the WINAMP source and the FOOBAR default.
 */
public class NowPlayingInfo {
	/** Not read by any screen. WINAMP bit 0; FOOBAR false. */
	public boolean hasTrack;
	/** Not read by any screen. WINAMP bit 1; FOOBAR false. */
	public boolean hasArtist;
	/** The library group of the drawer. WINAMP bit 2; FOOBAR true. */
	public boolean hasLibrary;
	/** Library search (drawer item and enqueue row). WINAMP bit 3; FOOBAR true. */
	public boolean supportsSearch;
	/** Composer lists (enqueue row). WINAMP bit 4; FOOBAR true. */
	public boolean supportsComposers;
	/** The lyrics page and drawer item. WINAMP bit 5; FOOBAR true. */
	public boolean lyricsAvailable;
	/** The sleep timer (drawer item, tablet button). WINAMP bit 6; FOOBAR true. */
	public boolean hasSleepTimer;
	/** The power menu (standby, shutdown, reboot). WINAMP bit 7; FOOBAR true. */
	public boolean powerControl;
	/**
	 * The equalizer page (phone) and button (tablet). Always true on WINAMP; false on FOOBAR,
	 * which has no equalizer commands.
	 */
	public boolean equalizerAvailable;
	/**
	 * Playback order and stop-after-current in place of shuffle and repeat. Always false on
	 * WINAMP; true on FOOBAR, the only mode with those commands.
	 */
	public boolean supportsPlaybackOrder;
	/** The track context menu of playlists other than the current one. WINAMP bit 8; FOOBAR true. */
	public boolean supportsPlaylistMenu;
	/** Clearing a playlist. WINAMP bit 9; FOOBAR true. */
	public boolean supportsClear;
	/** The current playlist. WINAMP bit 13; FOOBAR true. */
	public boolean hasPlaylists;
	/** Enqueueing into a playlist (with supportsClear). WINAMP bit 10; FOOBAR true. */
	public boolean supportsEnqueue;
	/** Saved playlists. WINAMP bit 11; FOOBAR true. */
	public boolean hasSavedPlaylists;
	/** Adding a saved playlist. WINAMP bit 16; FOOBAR true. */
	public boolean addEnabled;
	/** Renaming a saved playlist. Always false on WINAMP; true on FOOBAR (FOOBAR-only command). */
	public boolean renameEnabled;
	/** Deleting a saved playlist. WINAMP bit 12; FOOBAR true. */
	public boolean deleteEnabled;
	/** The extra dynamic playlist row. WINAMP bit 14; FOOBAR true. */
	public boolean dynamicEnabled;
	/** The "Dynamic Playlists" header and its rows. WINAMP bit 15; FOOBAR true. */
	public boolean searchEnabled;
	/**
	 * Enqueueing at the beginning or after the current track; without it only enqueueing at the
	 * end remains. WINAMP bit 17; FOOBAR true.
	 */
	public boolean active;
	/** Not read by any screen. WINAMP bit 18; FOOBAR true. */
	public boolean hasSource;
	/** Not read by any screen. WINAMP bit 21; FOOBAR false. */
	public boolean hasAlbumArt;
	/**
	 * Folder browsing. Always false on WINAMP, which sends no folder lists; true on FOOBAR.
	 */
	public boolean supportsFolders;
	/**
	 * Deleting a track from a playlist. Always false on WINAMP; true on FOOBAR (removing tracks is
	 * a FOOBAR-only command).
	 */
	public boolean supportsDelete;
	/** Not read by any screen. Always false on WINAMP; true on FOOBAR. */
	public boolean hasExtra3;
	/** Not read by any screen. WINAMP bit 22; FOOBAR true. */
	public boolean hasExtra4;
	
}
