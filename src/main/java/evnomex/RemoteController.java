/*
 * Single shared client that turns app requests into protocol messages and server messages into app
 * callbacks. Each two-protocol command checks the mode detected by ProtocolBase and calls
 * WinampWriter in WINAMP mode and FoobarWriter in any other mode; some commands call only one
 * writer. Decoded messages arrive through the FoobarListener and WinampListener callbacks. These
 * cache the latest track, player state, now-playing info and playback orders, and pass events to
 * per-kind listener lists. onLoginRequest answers with a login, onSessionActive starts a
 * PingThread watchdog that keep-alives reset, and onConnectionClosed stops it, clears cached state
 * and hands over to the base class.
 */
package evnomex;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Extends ProtocolBase for framing and mode detection, and implements both protocol listener
 * interfaces so both dispatchers deliver into the same callbacks.
 */
public class RemoteController extends ProtocolBase implements FoobarListener, WinampListener
{
    /**
     * Taken from System.nanoTime() on each playlist change, so it only means something when compared with
     * another nanoTime() reading. It stays 0 until the first change.
     */
    private long             lastPlaylistChangeTime;
    /**
     * Watchdog of the current session; replaced on each activation and interrupted on close.
     */
    private PingThread       pingThread;
    /**
     * Request builders for the two protocols, both constructed with this controller; the command
     * methods pick one by mode.
     */
    private final WinampWriter           winampWriter;
    private final FoobarWriter  foobarWriter;
    /**
     * Each listener list is its own lock: adds, removes and notification loops hold it, and adds
     * skip listeners already present.
     */
    private final ArrayList<TrackListener> trackListeners;
    private final ArrayList<InfoListener> infoListeners;
    private final ArrayList<BitmapListener> bitmapListeners;
    private final ArrayList<PlaylistListener> playlistListeners;
    private final ArrayList<SavedPlaylistsListener> savedPlaylistsListeners;
    private final ArrayList<TextListener> textListeners;
    private final ArrayList<LyricsListener> lyricsListeners;
    private final ArrayList<LibraryListener> libraryListeners;
    private final ArrayList<AlbumCoverListener> albumCoverListeners;
    private final ArrayList<EqualizerListener> equalizerListeners;
    private final ArrayList<SleepTimerListener> sleepTimerListeners;
    private final ArrayList<FolderListener> folderListeners;
    /**
     * Latest values from the server, cleared on close; the getters return null before the first
     * value arrives and after a close.
     */
    private final ValueHolder<Track> currentTrack;
    private final ValueHolder<PlayerState> playerState;
    private final ValueHolder<NowPlayingInfo> nowPlayingInfo;
    private final ValueHolder<ArrayList<String>> playbackOrders;
    /**
     * passwordRequired, active and loginReceived are all reset in onConnectionClosed;
     * loginReceived tells a refused connection apart from one that closed after login began.
     */
    private boolean                 passwordRequired;
    private boolean                 active;
    private boolean                 loginReceived;
    /**
     * Single optional listener for password prompts, device info and activity changes; null is
     * allowed and checked at each use.
     */
    private StatusListener statusListener;
    /**
     * Created on the first call to getInstance.
     */
    private static RemoteController instance;
    
    /**
     * Private so that the instance from getInstance is the only one. The casts below hold because
     * the ProtocolBase constructor runs first and creates the handlers as WinampDispatcher and
     * FoobarDispatcher.
     */
    private RemoteController() {
        this.lastPlaylistChangeTime = 0L;
        this.winampWriter = new WinampWriter(this);
        this.foobarWriter = new FoobarWriter(this);
        this.trackListeners = new ArrayList();
        this.infoListeners = new ArrayList();
        this.bitmapListeners = new ArrayList();
        this.playlistListeners = new ArrayList();
        this.savedPlaylistsListeners = new ArrayList();
        this.textListeners = new ArrayList();
        this.lyricsListeners = new ArrayList();
        this.libraryListeners = new ArrayList();
        this.albumCoverListeners = new ArrayList();
        this.equalizerListeners = new ArrayList();
        this.sleepTimerListeners = new ArrayList();
        this.folderListeners = new ArrayList();
        this.currentTrack = new ValueHolder<Track>();
        this.playerState = new ValueHolder<PlayerState>();
        this.nowPlayingInfo = new ValueHolder<NowPlayingInfo>();
        this.playbackOrders = new ValueHolder<ArrayList<String>>();
        ((WinampDispatcher)this.winampHandler).setListener(this);
        ((FoobarDispatcher)this.foobarHandler).setListener(this);
    }
    
    public long getLastPlaylistChangeTime() {
        return this.lastPlaylistChangeTime;
    }
    
    public boolean isPasswordRequired() {
        return this.passwordRequired;
    }
    
    public boolean isActive() {
        return this.active;
    }
    
    /**
     * Replaces any previous status listener; passing null turns the status callbacks off.
     */
    public void setStatusListener(final StatusListener statusListener) {
        this.statusListener = statusListener;
    }
    
    /**
     * Adding the same listener twice has no effect, and registration waits while a notification
     * loop over this list is running.
     */
    public void addTrackListener(final TrackListener trackListener) {
        synchronized (this.trackListeners) {
            if (!this.trackListeners.contains(trackListener)) {
                this.trackListeners.add(trackListener);
            }
        }
    }
    
    /**
     * Removing a listener that is not registered changes nothing.
     */
    public void removeTrackListener(final TrackListener trackListener) {
        synchronized (this.trackListeners) {
            this.trackListeners.remove(trackListener);
        }
    }
    
    public void addAlbumCoverListener(final AlbumCoverListener albumCoverListener) {
        synchronized (this.albumCoverListeners) {
            if (!this.albumCoverListeners.contains(albumCoverListener)) {
                this.albumCoverListeners.add(albumCoverListener);
            }
        }
    }
    
    public void addBitmapListener(final BitmapListener bitmapListener) {
        synchronized (this.bitmapListeners) {
            if (!this.bitmapListeners.contains(bitmapListener)) {
                this.bitmapListeners.add(bitmapListener);
            }
        }
    }
    
    public void removeBitmapListener(final BitmapListener bitmapListener) {
        synchronized (this.bitmapListeners) {
            this.bitmapListeners.remove(bitmapListener);
        }
    }
    
    public void addTextListener(final TextListener textListener) {
        synchronized (this.textListeners) {
            if (!this.textListeners.contains(textListener)) {
                this.textListeners.add(textListener);
            }
        }
    }
    
    public void addLyricsListener(final LyricsListener lyricsListener) {
        synchronized (this.lyricsListeners) {
            if (!this.lyricsListeners.contains(lyricsListener)) {
                this.lyricsListeners.add(lyricsListener);
            }
        }
    }
    
    public void removeLyricsListener(final LyricsListener lyricsListener) {
        synchronized (this.lyricsListeners) {
            this.lyricsListeners.remove(lyricsListener);
        }
    }
    
    public void addLibraryListener(final LibraryListener libraryListener) {
        synchronized (this.libraryListeners) {
            if (!this.libraryListeners.contains(libraryListener)) {
                this.libraryListeners.add(libraryListener);
            }
        }
    }
    
    public void removeLibraryListener(final LibraryListener libraryListener) {
        synchronized (this.libraryListeners) {
            this.libraryListeners.remove(libraryListener);
        }
    }
    
    public void addSavedPlaylistsListener(final SavedPlaylistsListener savedPlaylistsListener) {
        synchronized (this.savedPlaylistsListeners) {
            if (!this.savedPlaylistsListeners.contains(savedPlaylistsListener)) {
                this.savedPlaylistsListeners.add(savedPlaylistsListener);
            }
        }
    }
    
    public void removeSavedPlaylistsListener(final SavedPlaylistsListener savedPlaylistsListener) {
        synchronized (this.savedPlaylistsListeners) {
            this.savedPlaylistsListeners.remove(savedPlaylistsListener);
        }
    }
    
    public void addPlaylistListener(final PlaylistListener playlistListener) {
        synchronized (this.playlistListeners) {
            if (!this.playlistListeners.contains(playlistListener)) {
                this.playlistListeners.add(playlistListener);
            }
        }
    }
    
    public void removePlaylistListener(final PlaylistListener playlistListener) {
        synchronized (this.playlistListeners) {
            this.playlistListeners.remove(playlistListener);
        }
    }
    
    public void addEqualizerListener(final EqualizerListener equalizerListener) {
        synchronized (this.equalizerListeners) {
            if (!this.equalizerListeners.contains(equalizerListener)) {
                this.equalizerListeners.add(equalizerListener);
            }
        }
    }
    
    public void removeEqualizerListener(final EqualizerListener equalizerListener) {
        synchronized (this.equalizerListeners) {
            this.equalizerListeners.remove(equalizerListener);
        }
    }
    
    public void addSleepTimerListener(final SleepTimerListener sleepTimerListener) {
        synchronized (this.sleepTimerListeners) {
            if (!this.sleepTimerListeners.contains(sleepTimerListener)) {
                this.sleepTimerListeners.add(sleepTimerListener);
            }
        }
    }
    
    public void removeSleepTimerListener(final SleepTimerListener sleepTimerListener) {
        synchronized (this.sleepTimerListeners) {
            this.sleepTimerListeners.remove(sleepTimerListener);
        }
    }
    
    public void addInfoListener(final InfoListener infoListener) {
        synchronized (this.infoListeners) {
            if (!this.infoListeners.contains(infoListener)) {
                this.infoListeners.add(infoListener);
            }
        }
    }
    
    public void removeInfoListener(final InfoListener infoListener) {
        synchronized (this.infoListeners) {
            this.infoListeners.remove(infoListener);
        }
    }
    
    public void addFolderListener(final FolderListener folderListener) {
        synchronized (this.folderListeners) {
            if (!this.folderListeners.contains(folderListener)) {
                this.folderListeners.add(folderListener);
            }
        }
    }
    
    public void removeFolderListener(final FolderListener folderListener) {
        synchronized (this.folderListeners) {
            this.folderListeners.remove(folderListener);
        }
    }
    
    /**
     * Creates the controller on the first call and returns that same object afterwards.
     */
    public static RemoteController getInstance() {
        if (RemoteController.instance == null) {
            RemoteController.instance = new RemoteController();
        }
        return RemoteController.instance;
    }
    
    /**
     * In UNKNOWN mode this and the other two-branch commands go to FoobarWriter.
     */
    public void seek(final int value) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.seek(value);
        }
        else {
            this.foobarWriter.seek(value);
        }
    }
    
    public void setVolume(final short volume) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.setVolume(volume);
        }
        else {
            this.foobarWriter.setVolume(volume);
        }
    }
    
    public void sendPlaybackCommand(final PlaybackCommand playbackCommand) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.sendPlaybackCommand(playbackCommand);
        }
        else {
            this.foobarWriter.sendPlaybackCommand(playbackCommand);
        }
    }
    
    /**
     * FOOBAR-only: in WINAMP or UNKNOWN mode the call is dropped without notice.
     */
    public void setStopAfterCurrent(final boolean enabled) {
        if (this.mode == Mode.FOOBAR) {
            this.foobarWriter.setStopAfterCurrent(enabled);
        }
    }
    
    public void setPlaybackOrder(final int order) {
        if (this.mode == Mode.FOOBAR) {
            this.foobarWriter.setPlaybackOrder(order);
        }
    }
    
    /**
     * Private because only onLoginRequest sends a login, passing on the salt from the server's
     * request.
     */
    private void sendLogin(final String password, final byte version, final byte[] salt) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.sendLogin(password, version, salt);
        }
        else {
            this.foobarWriter.sendLogin(password, version, salt);
        }
    }
    
    public void playTrack(final int index) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.playTrack(index);
        }
        else {
            this.foobarWriter.playTrack(index);
        }
    }
    
    public void requestPlaylist(final int index) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestPlaylist(index);
        }
        else {
            this.foobarWriter.requestPlaylist(index);
        }
    }
    
    /**
     * Folder browsing and enqueueing exist only in FOOBAR mode; paths are lists of indices.
     */
    public void requestFolder(final ArrayList<Integer> path) {
        if (this.mode == Mode.FOOBAR) {
            this.foobarWriter.requestFolder(path);
        }
    }
    
    public void enqueueFolder(final ArrayList<Integer> path, final int playlist, final int where) {
        if (this.mode == Mode.FOOBAR) {
            this.foobarWriter.enqueueFolder(path, playlist, where);
        }
    }
    
    /**
     * WINAMP-only, like setRepeatMode below; every other mode ignores the call.
     */
    public void setShuffle(final boolean enabled) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.setShuffle(enabled);
        }
    }
    
    public void setRepeatMode(final PlayerState.RepeatMode repeatMode) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.setRepeatMode(repeatMode);
        }
    }
    
    public void search(final String text, final int value) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.search(text, value);
        }
        else {
            this.foobarWriter.search(text, value);
        }
    }
    
    public void enqueueSearchResults(final int searchId, final int playlist, final int track, final int where) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.enqueueSearchResults(searchId, playlist, track, where);
        }
        else {
            this.foobarWriter.enqueueSearchResults(searchId, playlist, track, where);
        }
    }
    
    public void requestPlaylistIndex() {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestPlaylistIndex();
        }
        else {
            this.foobarWriter.requestPlaylistIndex();
        }
    }
    
    public void selectPlaylist(final int index) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.selectPlaylist(index);
        }
        else {
            this.foobarWriter.selectPlaylist(index);
        }
    }
    
    /**
     * The value argument reaches only WinampWriter; FoobarWriter.createPlaylist takes just the
     * name.
     */
    public void createPlaylist(final String name, final int value) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.createPlaylist(name, value);
        }
        else {
            this.foobarWriter.createPlaylist(name);
        }
    }
    
    public void deletePlaylist(final int index) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.deletePlaylist(index);
        }
        else {
            this.foobarWriter.deletePlaylist(index);
        }
    }
    
    public void sendShutdownAction(final Status.ShutdownAction shutdownAction) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.sendShutdownAction(shutdownAction);
        }
        else {
            this.foobarWriter.sendShutdownAction(shutdownAction);
        }
    }
    
    /**
     * The test is not-WINAMP, so a rename in UNKNOWN mode still goes to FoobarWriter; in WINAMP
     * mode nothing is sent.
     */
    public void renamePlaylist(final int index, final String name) {
        if (this.mode != Mode.WINAMP) {
            this.foobarWriter.renamePlaylist(index, name);
        }
    }
    
    public void enqueueFromLibrary(final int playlist, final int track, final int where, final String genre, final String artist, final String album, final String composer) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.enqueueFromLibrary(playlist, track, where, genre, artist, album, composer);
        }
        else {
            this.foobarWriter.enqueueFromLibrary(playlist, track, where, genre, artist, album, composer);
        }
    }
    
    public void playDynamicPlaylist(final byte rating, final boolean atLeast) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.playDynamicPlaylist(rating, atLeast);
        }
        else {
            this.foobarWriter.playDynamicPlaylist(rating, atLeast);
        }
    }
    
    public void playUnplayed() {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.playUnplayed();
        }
        else {
            this.foobarWriter.playUnplayed();
        }
    }
    
    public void rateCurrentTrack(final byte rating) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.rateCurrentTrack(rating);
        }
        else {
            this.foobarWriter.rateCurrentTrack(rating);
        }
    }
    
    /**
     * The bytes are handed to the writer for the current protocol; this method adds nothing to
     * them.
     */
    public void sendPayload(final byte[] data) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.sendPayload(data);
        }
        else {
            this.foobarWriter.sendPayload(data);
        }
    }
    
    /**
     * Equalizer commands here and down to requestEqualizerPresets are WINAMP-only.
     */
    public void setEqualizerEnabled(final boolean enabled) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.setEqualizerEnabled(enabled);
        }
    }
    
    public void setBands(final short count, final ArrayList<ShortPair> list) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.setBands(count, list);
        }
    }
    
    public void selectEqualizerPreset(final int index) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.selectEqualizerPreset(index);
        }
    }
    
    /**
     * Both writers take the same four timer fields; sleepTimerListeners hear changes through
     * onTimerChanged.
     */
    public void setTimer(final boolean enabled, final Status.SleepTimerMode mode, final Status.SleepTimerAction action, final int minutes) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.setTimer(enabled, mode, action, minutes);
        }
        else {
            this.foobarWriter.setTimer(enabled, mode, action, minutes);
        }
    }
    
    public void requestTimer() {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestTimer();
        }
        else {
            this.foobarWriter.requestTimer();
        }
    }
    
    /**
     * In WINAMP mode the playlist argument is dropped and only position and size are sent.
     */
    public void requestCover(final int position, final int playlist, final short size) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestCover(position, size);
        }
        else {
            this.foobarWriter.requestCover(position, playlist, size);
        }
    }
    
    public void requestTrackInfo(final int position, final int playlist) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestTrackInfo(position, playlist);
        }
        else {
            this.foobarWriter.requestTrackInfo(position, playlist);
        }
    }
    
    public void requestPlaylists(final int group) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestPlaylists(group);
        }
        else {
            this.foobarWriter.requestPlaylists(group);
        }
    }
    
    /**
     * WinampWriter.deleteTrack gets only the position; the playlist is passed on only in the other
     * mode.
     */
    public void deleteTrack(final int position, final int playlist) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.deleteTrack(position);
        }
        else {
            this.foobarWriter.deleteTrack(position, playlist);
        }
    }
    
    public void requestStatus() {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestStatus();
        }
        else {
            this.foobarWriter.requestStatus();
        }
    }
    
    public void requestEqualizer() {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestEqualizer();
        }
    }
    
    public void requestEqualizerPresets() {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestEqualizerPresets();
        }
    }
    
    public void stopAndClear() {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.stopAndClear();
        }
        else {
            this.foobarWriter.stopAndClear();
        }
    }
    
    public void requestLyrics() {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestLyrics();
        }
        else {
            this.foobarWriter.requestLyrics();
        }
    }
    
    /**
     * playlist is used only in WINAMP mode; foobarWriter.clearPlaylist takes no argument.
     */
    public void clearPlaylist(final int playlist) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.clearPlaylist(playlist);
        }
        else {
            this.foobarWriter.clearPlaylist();
        }
    }
    
    /**
     * Both writers take identical arguments, and onAlbumCover carries the same fields, plus the
     * cover bytes, to albumCoverListeners.
     */
    public void requestAlbumCover(final String album, final String artist, final short size, final int position, final int imageType, final byte generation) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestAlbumCover(album, artist, size, position, imageType, generation);
        }
        else {
            this.foobarWriter.requestAlbumCover(album, artist, size, position, imageType, generation);
        }
    }
    
    public void requestArtists(final int requestId) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestArtists(requestId);
        }
        else {
            this.foobarWriter.requestArtists(requestId);
        }
    }
    
    public void requestAlbums(final int requestId) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestAlbums(requestId);
        }
        else {
            this.foobarWriter.requestAlbums(requestId);
        }
    }
    
    public void requestGenres(final int requestId) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestGenres(requestId);
        }
        else {
            this.foobarWriter.requestGenres(requestId);
        }
    }
    
    public void requestComposers(final int requestId) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.requestComposers(requestId);
        }
        else {
            this.foobarWriter.requestComposers(requestId);
        }
    }
    
    public void browse(final int requestId, final String genre, final String artist, final String album, final String composer) {
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.browse(requestId, genre, artist, album, composer);
        }
        else {
            this.foobarWriter.browse(requestId, genre, artist, album, composer);
        }
    }
    
    /**
     * These getters return the cached value, or null before any value arrived and after a close.
     */
    public ArrayList<String> getPlaybackOrders() {
        return this.playbackOrders.get();
    }
    
    public PlayerState getPlayerState() {
        return this.playerState.get();
    }
    
    public Track getCurrentTrack() {
        return this.currentTrack.get();
    }
    
    public NowPlayingInfo getNowPlayingInfo() {
        return this.nowPlayingInfo.get();
    }
    
    /**
     * loginReceived is set first, so a close after this point is not treated as a refusal.
     * passwordRequired keeps the server's flag for isPasswordRequired.
     */
    @Override
    public void onLoginRequest(final int major, final int minor, final boolean required, final byte[] salt) {
        this.loginReceived = true;
        // This empty default is what sendLogin receives when no status listener is set or the
        // server does not require a password.
        String password = "";
        if (this.statusListener != null) {
            final StringBuilder sb = new StringBuilder();
            this.statusListener.supplyPassword(major, minor, required, sb);
            if (required) {
                password = sb.toString();
            }
        }
        this.passwordRequired = required;
        this.sendLogin(password, (byte)5, salt);
    }
    
    /**
     * The activity flag is stored and reported for both true and false.
     */
    @Override
    public void onSessionActive(final boolean active) {
        this.active = active;
        if (this.statusListener != null) {
            this.statusListener.onActiveChanged(active);
        }
        // Only activation starts work; a false value leaves the PingThread running until
        // onConnectionClosed.
        if (active) {
            // An older watchdog is told to stop before its replacement starts, so repeated
            // activation does not leave both checking the same session.
            if (this.pingThread != null) {
                this.pingThread.interrupt();
            }
            (this.pingThread = new PingThread()).start();
            // A FOOBAR session first publishes FoobarWriter's default info, both to
            // getNowPlayingInfo and to statusListener, and only then asks for the player state.
            if (this.mode == Mode.FOOBAR) {
                final NowPlayingInfo defaultSettings = FoobarWriter.createDefaultSettings();
                this.nowPlayingInfo.set(defaultSettings);
                if (this.statusListener != null) {
                    this.statusListener.onDeviceInfo(defaultSettings);
                }
                this.foobarWriter.requestState();
            }
        }
    }
    
    @Override
    public void onTrack(final Track track) {
        // Only a track flagged complete becomes currentTrack, but trackListeners receive every
        // track.
        if (track.complete) {
            this.currentTrack.set(track);
        }
        synchronized (this.trackListeners) {
            final Iterator<TrackListener> iterator = this.trackListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onTrackChanged(track);
            }
        }
    }
    
    /**
     * Caches the state before notifying infoListeners, so a listener that calls getPlayerState
     * sees the new state.
     */
    @Override
    public void onPlayerState(final PlayerState playerState) {
        this.playerState.set(playerState);
        synchronized (this.infoListeners) {
            final Iterator<InfoListener> iterator = this.infoListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onPlayerInfo(playerState);
            }
        }
    }
    
    /**
     * Passes the decoded bitmap and its raw bytes on unchanged; nothing is cached.
     */
    @Override
    public void onImage(final Bitmap bitmap, final byte[] data) {
        synchronized (this.bitmapListeners) {
            final Iterator<BitmapListener> iterator = this.bitmapListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onBitmap(bitmap, data);
            }
        }
    }
    
    @Override
    public void onPlaylistInfo(final Playlist playlist) {
        synchronized (this.playlistListeners) {
            final Iterator<PlaylistListener> iterator = this.playlistListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onPlaylistItem(playlist);
            }
        }
    }
    
    /**
     * Stores the code that getResultCode reports; onConnectionClosed replaces it with REJECTED
     * only if it is still NONE and no login request came.
     */
    @Override
    public void setResultCode(final Status.ResultCode resultCode) {
        this.resultCode = resultCode;
    }
    
    /**
     * Each keep-alive from the server resets the watchdog clock and is answered in the current
     * protocol; without touch, the PingThread would disconnect about 10 to 15 s after activation.
     */
    @Override
    public void onKeepAlive() {
        if (this.pingThread != null) {
            this.pingThread.touch();
        }
        if (this.mode == Mode.WINAMP) {
            this.winampWriter.sendKeepAlive();
        }
        else {
            this.foobarWriter.sendKeepAlive();
        }
    }
    
    /**
     * Forwards the index to PlaylistListener.onPlayingIndex; nothing is cached.
     */
    @Override
    public void onPlayingIndexChanged(final int index) {
        synchronized (this.playlistListeners) {
            final Iterator<PlaylistListener> iterator = this.playlistListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onPlayingIndex(index);
            }
        }
    }
    
    /**
     * Listeners always receive -1 here. onPlaylistChanged(int) behaves the same way.
     */
    @Override
    public void onPlaylistChanged() {
        // The time is recorded before listeners run, so they can already read it through
        // getLastPlaylistChangeTime.
        this.lastPlaylistChangeTime = System.nanoTime();
        synchronized (this.playlistListeners) {
            final Iterator<PlaylistListener> iterator = this.playlistListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onPlaylistChanged(-1);
            }
        }
    }
    
    @Override
    public void onSavedPlaylists(final TrackGroup trackGroup) {
        synchronized (this.savedPlaylistsListeners) {
            final Iterator<SavedPlaylistsListener> iterator = this.savedPlaylistsListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onSavedPlaylists(trackGroup);
            }
        }
    }
    
    @Override
    public void onSavedPlaylistsChanged() {
        synchronized (this.savedPlaylistsListeners) {
            final Iterator<SavedPlaylistsListener> iterator = this.savedPlaylistsListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onSavedPlaylistsChanged();
            }
        }
    }
    
    @Override
    public void onTextMessage(final String text) {
        synchronized (this.textListeners) {
            final Iterator<TextListener> iterator = this.textListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onText(text);
            }
        }
    }
    
    @Override
    public void onLyrics(final String lyrics, final byte[] hash) {
        synchronized (this.lyricsListeners) {
            final Iterator<LyricsListener> iterator = this.lyricsListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onLyrics(lyrics, hash);
            }
        }
    }
    
    /**
     * The second argument reaches listeners as their requestId.
     */
    @Override
    public void onMediaList(final MediaList list, final int value) {
        synchronized (this.libraryListeners) {
            final Iterator<LibraryListener> iterator = this.libraryListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onLibraryList(list, value);
            }
        }
    }
    
    @Override
    public void onAlbumCover(final String album, final String artist, final byte[] cover, final int position, final int imageType, final byte generation) {
        synchronized (this.albumCoverListeners) {
            final Iterator<AlbumCoverListener> iterator = this.albumCoverListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onAlbumCover(album, artist, cover, position, imageType, generation);
            }
        }
    }
    
    /**
     * The index is neither stored nor passed on; playlist listeners get the playing index only
     * from onPlayingIndexChanged.
     */
    @Override
    public void onIndexChanged(final int index) {
    }
    
    /**
     * Stores the given list object itself, so later changes to that list show through getPlaybackOrders.
     */
    @Override
    public void onPlaybackOrders(final ArrayList<String> list) {
        this.playbackOrders.set(list);
    }
    
    @Override
    public void onPlaylistChanged(final int value) {
        this.lastPlaylistChangeTime = System.nanoTime();
        synchronized (this.playlistListeners) {
            final Iterator<PlaylistListener> iterator = this.playlistListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onPlaylistChanged(-1);
            }
        }
    }
    
    @Override
    public void onEqualizerPresets(final ArrayList<String> list) {
        synchronized (this.equalizerListeners) {
            final Iterator<EqualizerListener> iterator = this.equalizerListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onEqualizerPresets(list);
            }
        }
    }
    
    @Override
    public void onEqualizer(final boolean enabled, final byte maxDb, final boolean sendOnRelease, final short max, final short preamp, final ArrayList<ShortPair> bands) {
        synchronized (this.equalizerListeners) {
            final Iterator<EqualizerListener> iterator = this.equalizerListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onEqualizer(enabled, maxDb, sendOnRelease, max, preamp, bands);
            }
        }
    }
    
    /**
     * Caches the info for getNowPlayingInfo, replacing the defaults a FOOBAR session publishes on
     * activation, then forwards it to the status listener.
     */
    @Override
    public void onNowPlayingInfo(final NowPlayingInfo nowPlayingInfo) {
        this.nowPlayingInfo.set(nowPlayingInfo);
        if (this.statusListener != null) {
            this.statusListener.onDeviceInfo(nowPlayingInfo);
        }
    }
    
    @Override
    public void onTimerChanged(final boolean enabled, final Status.SleepTimerMode mode, final Status.SleepTimerAction action, final int minutes) {
        synchronized (this.sleepTimerListeners) {
            final Iterator<SleepTimerListener> iterator = this.sleepTimerListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onSleepTimer(enabled, mode, action, minutes);
            }
        }
    }
    
    @Override
    public void onFolderListing(final ArrayList<Integer> list, final FolderList folderList) {
        synchronized (this.folderListeners) {
            final Iterator<FolderListener> iterator = this.folderListeners.iterator();
            while (iterator.hasNext()) {
                iterator.next().onFolderListing(list, folderList);
            }
        }
    }
    
    /**
     * Does the controller's cleanup first and then calls super.onConnectionClosed, which clears
     * the receive queue, resets the mode and notifies disconnect listeners, so mode is still set
     * while this part runs.
     */
    @Override
    public void onConnectionClosed() {
        if (this.pingThread != null) {
            this.pingThread.interrupt();
            try {
                // Waits at most 500 ms for the watchdog to exit; an interrupt during the wait is
                // ignored, and cleanup goes on.
                this.pingThread.join(500L);
            }
            catch (InterruptedException ex) {}
        }
        // Closed before any login request arrived: the server refused the connection
        if (this.resultCode == Status.ResultCode.NONE && !this.loginReceived) {
            this.resultCode = Status.ResultCode.REJECTED;
        }
        // Cached values are cleared so the getters return null until the next session sends new
        // ones.
        this.currentTrack.clear();
        this.playerState.clear();
        this.nowPlayingInfo.clear();
        this.playbackOrders.clear();
        // resultCode is not reset here, so getResultCode still describes this close until connect
        // resets it.
        this.passwordRequired = false;
        this.active = false;
        this.loginReceived = false;
        super.onConnectionClosed();
    }
    
    /**
     * Holds one reference; get, set and clear each lock the holder, so a value set on a decode
     * thread is seen by a getter on another thread.
     */
    class ValueHolder<T>
    {
        private T value;
        
        public synchronized void set(final T value) {
            this.value = value;
        }
        
        public synchronized T get() {
            return this.value;
        }
        
        public synchronized void clear() {
            this.value = null;
        }
    }
    
    /**
     * Watchdog, one per active session: touch records when the last keep-alive came, and run
     * checks that time every 5 s.
     */
    class PingThread extends Thread
    {
        /**
         * Written by touch from the keep-alive callback and read by run on this thread, hence the
         * locked holder.
         */
        private final ValueHolder<Long> lastPong;
        /**
         * nanoTime of the previous check; it starts at 0.
         */
        private long lastCheck;
        
        PingThread() {
            this.lastPong = new ValueHolder<Long>();
        }
        
        void touch() {
            this.lastPong.set(System.nanoTime());
        }
        
        // Drops the connection after 10 s without a keep-alive, unless the previous check
        // lies 10 s or more back (the thread itself was held up, e.g. by device sleep)
        @Override
        public void run() {
            // Touching first gives lastPong a value, so the unboxing in the first check does not
            // meet null.
            this.touch();
            while (!this.isInterrupted()) {
                final long nanoTime = System.nanoTime();
                // Example: with the last keep-alive at 0 s and checks every 5 s, the first check
                // past 10 s finds more than 10 s since the pong but only about 5 s since
                // lastCheck, so it disconnects. A check that wakes 40 s after the previous one
                // records the time and sleeps again instead.
                if (nanoTime - this.lastPong.get() <= 10000000000L || nanoTime - this.lastCheck >= 10000000000L) {
                    this.lastCheck = nanoTime;
                    try {
                        Thread.sleep(5000L);
                    }
                    catch (InterruptedException ex) {
                        // Sleep clears the interrupt flag when it throws; setting it again lets
                        // the while test end the loop.
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
                // disconnect(false) calls connection.close(false).
                RemoteController.this.disconnect(false);
                // The watchdog ends after one disconnect request.
                break;
            }
        }
    }
    
    public interface LyricsListener
    {
        void onLyrics(final String lyrics, final byte[] hash);
    }
    
    public interface BitmapListener
    {
        void onBitmap(final Bitmap bitmap, final byte[] data);
    }
    
    public interface TextListener
    {
        void onText(final String text);
    }
    
    /**
     * Fed by onPlayingIndexChanged, onPlaylistInfo and both onPlaylistChanged callbacks.
     */
    public interface PlaylistListener
    {
        void onPlayingIndex(final int index);
        
        void onPlaylistItem(final Playlist playlist);
        
        /**
         * Called with -1 whenever the current playlist changes.
         */
        void onPlaylistChanged(final int playlist);
    }
    
    /**
     * Receives preset names from onEqualizerPresets and settings from onEqualizer unchanged.
     */
    public interface EqualizerListener
    {
        void onEqualizerPresets(final ArrayList<String> names);
        
        void onEqualizer(final boolean enabled, final byte maxDb, final boolean sendOnRelease, final short max, final short preamp, final ArrayList<ShortPair> bands);
    }
    
    public interface SleepTimerListener
    {
        void onSleepTimer(final boolean enabled, final Status.SleepTimerMode mode, final Status.SleepTimerAction action, final int minutes);
    }
    
    /**
     * Receives the fields of onAlbumCover unchanged; requestAlbumCover takes the same fields
     * except the cover bytes.
     */
    public interface AlbumCoverListener
    {
        void onAlbumCover(final String album, final String artist, final byte[] cover, final int position, final int imageType, final byte generation);
    }
    
    /**
     * path is the list given to onFolderListing; requestFolder takes a path of the same type.
     */
    public interface FolderListener
    {
        void onFolderListing(final ArrayList<Integer> path, final FolderList folderList);
    }
    
    public interface SavedPlaylistsListener
    {
        void onSavedPlaylistsChanged();
        
        void onSavedPlaylists(final TrackGroup trackGroup);
    }
    
    /**
     * Receives every track from onTrack, including tracks not flagged complete.
     */
    public interface TrackListener
    {
        void onTrackChanged(final Track track);
    }
    
    /**
     * Called after the state is cached, so getPlayerState already returns it.
     */
    public interface InfoListener
    {
        void onPlayerInfo(final PlayerState playerState);
    }
    
    /**
     * Only one StatusListener is held at a time, set through setStatusListener.
     */
    public interface StatusListener
    {
        /**
         * Called from onNowPlayingInfo and, in FOOBAR mode, with FoobarWriter's defaults when a
         * session becomes active.
         */
        void onDeviceInfo(final NowPlayingInfo info);
        
        /**
         * Writes the password into the builder; it is read only when required is true.
         */
        void supplyPassword(final int versionMajor, final int versionMinor, final boolean required, final StringBuilder password);
        
        /**
         * Called from onSessionActive with each reported state, true or false.
         */
        void onActiveChanged(final boolean active);
    }
    
    /**
     * requestId is the second argument that onMediaList received.
     */
    public interface LibraryListener
    {
        void onLibraryList(final MediaList list, final int requestId);
    }
}
