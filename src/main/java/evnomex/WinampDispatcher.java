/*
 * Fans decoded WINAMP messages out to a single WinampListener. Each case casts the message to the
 * class that reports that type, then unpacks its getters into the matching callback's arguments.
 * No state is kept besides the listener. A message whose getType matches a case but whose class
 * differs would throw ClassCastException.
 */
package evnomex;

/**
 * Routes each decoded WINAMP message by getType() to one WinampListener callback, as
 * FoobarDispatcher does for FOOBAR. Types 12 and 23 carry no payload.
 */
public class WinampDispatcher implements MessageListener {
    /**
     * Replaces any earlier listener; passing null stops all dispatch.
     */
    public void setListener(WinampListener aListener) {
        listener = aListener;
    }

    @Override
    public void onMessage(Message msg) {
        // Messages that arrive while no listener is set are dropped, not queued for later.
        if (listener == null) {
            return;
        }
        switch (msg.getType()) {
        case 1: {
            HelloMessage hello = (HelloMessage) msg;
            listener.onLoginRequest(hello.getMajor(), hello.getMinor(), hello.isEnabled(), hello.getSessionKey());
            break;
        }
        case 3:
            listener.onSessionActive(((FlagMessage2) msg).isEnabled());
            break;
        case 66: {
            SleepTimerMessage status = (SleepTimerMessage) msg;
            listener.onTimerChanged(status.isEnabled(), status.getMode(), status.getAction(), status.getMinutes());
            break;
        }
        case 6:
            listener.onPlayerState(((PlaybackStateMessage2) msg).getState());
            break;
        case 8: {
            ArtworkMessage artwork = (ArtworkMessage) msg;
            listener.onImage(artwork.getBitmap(), artwork.getToken());
            break;
        }
        // Type 9 playlists also arrive here, because their parser reports 31. Types 31 and 50 both
        // end in onPlaylistInfo.
        case 31:
            listener.onPlaylistInfo(((PlaylistMessage) msg).getPlaylist());
            break;
        case 50:
            listener.onPlaylistInfo(((TrackListMessage) msg).getPlaylist());
            break;
        case 11:
            listener.onPlayingIndexChanged(((PlayingIndexMessage2) msg).getIndex());
            break;
        case 19: {
            LibraryMessage library = (LibraryMessage) msg;
            // The library's revision is passed as onMediaList's requestId.
            listener.onMediaList(library.getLibrary(), library.getRevision());
            break;
        }
        case 25: {
            CollectionMessage collection = (CollectionMessage) msg;
            // Here the collection's version fills the same requestId slot.
            listener.onMediaList(collection.getLibrary(), collection.getVersion());
            break;
        }
        case 28:
            listener.onNowPlayingInfo(((ConfigMessage) msg).getConfig());
            break;
        case 35:
            listener.onPlaylistChanged(((PlaylistChangedMessage) msg).getPlaylist());
            break;
        case 36: {
            LyricsMessage2 token = (LyricsMessage2) msg;
            listener.onLyrics(token.getLyrics(), token.getHash());
            break;
        }
        case 38: {
            AlbumCoverMessage2 info = (AlbumCoverMessage2) msg;
            // Arguments map by position: title to album, data to cover, offset to position, size
            // to imageType, flags to generation.
            listener.onAlbumCover(info.getTitle(), info.getArtist(), info.getData(), info.getOffset(), info.getSize(), info.getFlags());
            break;
        }
        case 41:
            listener.onSavedPlaylists(((SavedPlaylistsMessage) msg).getQueue());
            break;
        case 43:
            // The listener receives the ControlMessage's action as its result code.
            listener.setResultCode(((ControlMessage) msg).getAction());
            break;
        case 47:
            listener.onTextMessage(((NameMessage2) msg).getName());
            break;
        case 48: {
            EqualizerMessage layout = (EqualizerMessage) msg;
            listener.onEqualizer(layout.isEnabled(), layout.getMaxDb(), layout.isSendOnRelease(), layout.getMax(), layout.getPreamp(), layout.getBands());
            break;
        }
        case 49:
            listener.onEqualizerPresets(((EqualizerPresetsMessage) msg).getNames());
            break;
        case 51:
            listener.onTrack(((TrackInfoMessage2) msg).getTrack());
            break;
        // Types 12 and 23 carry nothing to unpack, so the message is not cast.
        case 12:
            listener.onSavedPlaylistsChanged();
            break;
        case 23:
            listener.onKeepAlive();
            break;
        // Any type without a case is ignored.
        default:
            break;
        }
    }

    private WinampListener listener;
}
