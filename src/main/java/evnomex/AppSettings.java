/*
 * Loads the user's preferences from the default SharedPreferences into cached fields once, at
 * construction, and keeps some of them current through its own change listener. Each field
 * initialiser is also the fallback passed to its getter, so a missing key keeps that default.
 * Getters return the cached fields, except for the cover hint and the connection counters, which
 * read storage on every call. Most setters update their cached field and also write with apply().
 * Options stored as strings are turned into enums by the load methods, which both the constructor
 * and the change listener call.
 */
package evnomex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.GregorianCalendar;

public class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Every getter that has no cached field reads from this object, and every setter writes to it.
     * The listener also rereads values from here rather than from the callback's argument.
     */
    private final SharedPreferences preferences;
    // crash time stored by the previous session, read once at startup
    private final long lastCrash;

    /**
     * These defaults are also the fallbacks when the keys are missing. playlistTimeout and
     * loginTimeout are read only in the constructor, so later changes to those keys take effect
     * only when a new instance is built.
     */
    private int playlistTimeout = 10000;
    private int loginTimeout = 5000;
    /**
     * Stored as a string under the key backgroundDisconnect, not as an int, and parsed by
     * loadBackgroundDisconnect.
     */
    private int backgroundDisconnectDelay = 15000;
    private boolean detailedPlaylist;
    private boolean albumCovers = true;
    private boolean powerOptions;
    /**
     * Defaults to on only from KitKat onward, and a stored value overrides this either way. The
     * change listener has no case for this key, so only setZeroConf updates the field after
     * construction.
     */
    private boolean zeroConf = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    private FolderList.FolderSortField folderSortOrder = FolderList.FolderSortField.NAME;
    private AlbumList.SortField albumSortOrder = AlbumList.SortField.ALBUM;

    private StartupView startupView = StartupView.NOW_PLAYING;

    private boolean ratings = true;

    /**
     * Reverse-sort flags, one for each sort field. Like zeroConf, they change after construction
     * only through their own setters, because the change listener ignores their keys.
     */
    private boolean revAlbumSortName;
    private boolean revAlbumSortArtist;
    private boolean revAlbumSortYear;

    private boolean revFolderSortName;
    private boolean revFolderSortDate;

    /**
     * Epoch milliseconds. A stored 0 means the date has not been recorded yet, and the constructor
     * replaces it with the current time.
     */
    private long installDate;
    private long ratingNagDate;
    private boolean ratingDeclined;

    private DefaultTrackAction defaultTrackAction = DefaultTrackAction.QUEUE;

    private QuickAction quickAction = QuickAction.PLAYLIST;

    public AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.registerOnSharedPreferenceChangeListener(this);

        playlistTimeout = preferences.getInt("playlistTimeout", playlistTimeout);
        loginTimeout = preferences.getInt("loginTimeout", loginTimeout);
        detailedPlaylist = preferences.getBoolean("detailedPlaylist", detailedPlaylist);
        albumCovers = preferences.getBoolean("albumCovers", albumCovers);
        powerOptions = preferences.getBoolean("powerOptions", powerOptions);
        zeroConf = preferences.getBoolean("zeroConf", zeroConf);
        ratings = preferences.getBoolean("ratings", ratings);
        revAlbumSortName = preferences.getBoolean("revAlbumSortName", revAlbumSortName);
        revAlbumSortArtist = preferences.getBoolean("revAlbumSortArtist", revAlbumSortArtist);
        revAlbumSortYear = preferences.getBoolean("revAlbumSortYear", revAlbumSortYear);
        revFolderSortName = preferences.getBoolean("revFolderSortName", revFolderSortName);
        revFolderSortDate = preferences.getBoolean("revFolderSortDate", revFolderSortDate);

        installDate = preferences.getLong("installDate", 0);
        // Covers the first run or a cleared store. Saving the current time here means later
        // constructions read back the same install date.
        if(installDate == 0)
        {
            installDate = GregorianCalendar.getInstance().getTimeInMillis();
            preferences.edit().putLong("installDate", installDate).apply();
        }

        ratingNagDate = preferences.getLong("ratingNagDate", 0);
        ratingDeclined = preferences.getBoolean("ratingDeclined", false);

        lastCrash = preferences.getLong("lastCrash", 0);

        // These calls run after the plain reads. Each one leaves its field at the initialiser
        // default when the stored string matches none of its cases.
        loadBackgroundDisconnect();
        loadAlbumSortOrder();
        loadFolderSortOrder();
        loadDefaultTrackAction();
        loadQuickAction();
        loadStartupView();
    }

    /**
     * Read straight from storage on each call, so it reflects markCoverHintShown at once.
     */
    boolean hasShownCoverHint() {
        return preferences.getBoolean("coverHintShown", false);
    }

    void markCoverHintShown()
    {
        preferences.edit().putBoolean("coverHintShown", true).apply();
    }

    public long getLastCrash() {
        return lastCrash;
    }

    /**
     * Writes to storage only. getLastCrash keeps returning the value loaded at construction, and
     * the new value is seen by the next AppSettings that is created.
     */
    public void setLastCrash(long lastCrash) {
        preferences.edit().putLong("lastCrash", lastCrash).apply();
    }

    public boolean isRatingDeclined() {
        return ratingDeclined;
    }

    public void setRatingDeclined(boolean ratingDeclined) {
        this.ratingDeclined = ratingDeclined;
        preferences.edit().putBoolean("ratingDeclined", ratingDeclined).apply();
    }

    public long getRatingNagDate() {
        return ratingNagDate;
    }

    public void setRatingNagDate(long ratingNagDate) {
        this.ratingNagDate = ratingNagDate;
        preferences.edit().putLong("ratingNagDate", ratingNagDate).apply();
    }

    public long getInstallDate() {
        return installDate;
    }

    boolean isRevAlbumSortName() {
        return revAlbumSortName;
    }

    void setRevAlbumSortName(boolean value) {
        revAlbumSortName = value;
        preferences.edit().putBoolean("revAlbumSortName", value).apply();
    }

    boolean isRevAlbumSortArtist() {
        return revAlbumSortArtist;
    }

    void setRevAlbumSortArtist(boolean value) {
        revAlbumSortArtist = value;
        preferences.edit().putBoolean("revAlbumSortArtist", value).apply();
    }

    boolean isRevAlbumSortYear() {
        return revAlbumSortYear;
    }

    void setRevAlbumSortYear(boolean value) {
        revAlbumSortYear = value;
        preferences.edit().putBoolean("revAlbumSortYear", value).apply();
    }

    boolean isRevFolderSortName() {
        return revFolderSortName;
    }

    void setRevFolderSortName(boolean value) {
        revFolderSortName = value;
        preferences.edit().putBoolean("revFolderSortName", value).apply();
    }

    boolean isRevFolderSortDate() {
        return revFolderSortDate;
    }

    void setRevFolderSortDate(boolean value) {
        revFolderSortDate = value;
        preferences.edit().putBoolean("revFolderSortDate", value).apply();
    }
    
    /**
     * The counters read and write storage directly, with 0 when nothing is stored. There is no
     * increment here, so a caller passes the full new count.
     */
    public int getSuccessfulConnections() {
        return preferences.getInt("successfulConnections", 0);
    }

    public void setSuccessfulConnections(int value) {
        preferences.edit().putInt("successfulConnections", value).apply();
    }

    public int getFailedConnections() {
        return preferences.getInt("failedConnections", 0);
    }

    public void setFailedConnections(int value) {
        preferences.edit().putInt("failedConnections", value).apply();
    }

    public int getBackgroundDisconnectDelay() {
        return backgroundDisconnectDelay;
    }

    public boolean isRatings()
    {
        return ratings;
    }
    
    /**
     * Integer.valueOf throws NumberFormatException for a stored string that is not a decimal
     * integer. The fallback is the current field value as text, so a missing key keeps 15000 at
     * construction.
     */
    private void loadBackgroundDisconnect() {
        this.backgroundDisconnectDelay = Integer.valueOf(preferences.getString("backgroundDisconnect", String.valueOf(backgroundDisconnectDelay)));
    }

    /**
     * An unrecognised string falls through the switch and leaves quickAction unchanged. The other
     * load methods below behave the same way.
     */
    private void loadQuickAction() {
        switch(preferences.getString("quickAction", "playlist")) {
            case "playlist":
                quickAction = QuickAction.PLAYLIST;
                break;
            case "playlists":
                quickAction = QuickAction.PLAYLISTS;
                break;
            case "library":
                quickAction = QuickAction.LIBRARY;
                break;
        }
    }

    /**
     * The string playAlbum maps to PLAY_ALBUM; the other three strings are the lower-case constant
     * names.
     */
    private void loadDefaultTrackAction() {
        switch(preferences.getString("defaultTrackAction", "queue")) {
            case "queue":
                defaultTrackAction = DefaultTrackAction.QUEUE;
                break;
            case "play":
                defaultTrackAction = DefaultTrackAction.PLAY;
                break;
            case "ask":
                defaultTrackAction = DefaultTrackAction.ASK;
                break;
            case "playAlbum":
                defaultTrackAction = DefaultTrackAction.PLAY_ALBUM;
                break;
        }
    }

    /**
     * The listener calls this again when startupView changes, so getStartupView reflects edits
     * made while the app runs.
     */
    private void loadStartupView() {
        switch(preferences.getString("startupView", "nowPlaying")) {
            case "nowPlaying":
                startupView = StartupView.NOW_PLAYING;
                break;
            case "playlists":
                startupView = StartupView.PLAYLISTS;
                break;
            case "artists":
                startupView = StartupView.ARTISTS;
                break;
            case "albums":
                startupView = StartupView.ALBUMS;
                break;
            case "genres":
                startupView = StartupView.GENRES;
                break;
            case "composers":
                startupView = StartupView.COMPOSERS;
                break;
            case "folders":
                startupView = StartupView.FOLDERS;
                break;
        }
    }

    /**
     * Only date and name are recognised. The default string name gives NAME, which matches the
     * field initialiser.
     */
    private void loadFolderSortOrder() {
        switch (preferences.getString("folderSortOrder", "name")) {
            case "date":
                folderSortOrder = FolderList.FolderSortField.DATE;
                break;
            case "name":
                folderSortOrder = FolderList.FolderSortField.NAME;
                break;
        }
    }

    private void loadAlbumSortOrder() {
        switch (preferences.getString("albumSortOrder", "album")) {
            case "album":
                albumSortOrder = AlbumList.SortField.ALBUM;
                break;
            case "artist":
                albumSortOrder = AlbumList.SortField.ARTIST;
                break;
            case "year":
                albumSortOrder = AlbumList.SortField.YEAR;
                break;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the keys listed here update cached fields. Changes to the timeouts, zeroConf, the
        // reverse-sort flags, the rating and crash values and the counters are not picked up here,
        // and any other key is ignored.
        switch (key) {
            case "detailedPlaylist":
                detailedPlaylist = preferences.getBoolean("detailedPlaylist", detailedPlaylist);
                break;
            case "albumCovers":
                albumCovers = preferences.getBoolean("albumCovers", albumCovers);
                break;
            case "powerOptions":
                powerOptions = preferences.getBoolean("powerOptions", powerOptions);
                break;
            case "albumSortOrder":
                loadAlbumSortOrder();
                break;
            case "folderSortOrder":
                loadFolderSortOrder();
                break;
            case "startupView":
                loadStartupView();
                break;
            case "backgroundDisconnect":
                loadBackgroundDisconnect();
                break;
            case "ratings":
                ratings = preferences.getBoolean("ratings", ratings);
                break;
            case "defaultTrackAction":
                loadDefaultTrackAction();
                break;
            case "quickAction":
                loadQuickAction();
                break;
        }
    }

    public StartupView getStartupView() {
        return startupView;
    }

    FolderList.FolderSortField getFolderSortOrder() {
        return folderSortOrder;
    }

    AlbumList.SortField getAlbumSortOrder() {
        return albumSortOrder;
    }

    public DefaultTrackAction getDefaultTrackAction() {
        return defaultTrackAction;
    }

    QuickAction getQuickAction() {
        return quickAction;
    }

    int getPlaylistTimeout() {
        return playlistTimeout;
    }

    boolean isDetailedPlaylist() {
        return detailedPlaylist;
    }

    boolean isAlbumCovers() {
        return albumCovers;
    }

    public boolean isPowerOptions() {
        return powerOptions;
    }

    public boolean isZeroConf() {
        return zeroConf;
    }
    
    public void setZeroConf(boolean enabled) {
        zeroConf = enabled;
        preferences.edit().putBoolean("zeroConf", enabled).apply();
    }

    /**
     * Each constant comes from one stored string in loadStartupView; for example, composers gives
     * COMPOSERS.
     */
    public enum StartupView {
        NOW_PLAYING,
        PLAYLISTS,
        ARTISTS,
        ALBUMS,
        GENRES,
        COMPOSERS,
        FOLDERS,
    }

    /**
     * Mapped from the defaultTrackAction strings. QUEUE is both the field default and the result
     * of the fallback string queue.
     */
    public enum DefaultTrackAction {
        QUEUE,
        PLAY,
        ASK,
        PLAY_ALBUM,
    }

    /**
     * Package-private, unlike the other two enums. Mapped from the quickAction strings playlist,
     * playlists and library.
     */
    enum QuickAction {
        PLAYLIST,
        PLAYLISTS,
        LIBRARY,
    }
}
