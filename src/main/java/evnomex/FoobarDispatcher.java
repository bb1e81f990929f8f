/*
 * onMessage handles one decoded message per call and forwards its fields to the FoobarListener set
 * last. setListener may be called at any time and replaces the target for later messages.
 */
package evnomex;

/**
 * Routes each decoded message by getType() to one FoobarListener callback. Every cast assumes a
 * type code is produced only by its matching message class; a mismatch throws ClassCastException.
 */
public class FoobarDispatcher implements MessageListener {
    public void setListener(FoobarListener aListener) {
        listener = aListener;
    }

    @Override
    public void onMessage(Message msg) {
        // With no listener set, messages are dropped, not queued.
        if (listener == null) {
            return;
        }
        switch (msg.getType()) {

        case 5: {
            // Each case unpacks getters into listener arguments, so the listener never sees the
            // Message objects.
            TrackInfoMessage trackInfo = (TrackInfoMessage) msg;
            listener.onTrack(trackInfo.getTrack());
            break;
        }
        case 6: {
            PlaybackStateMessage playbackState = (PlaybackStateMessage) msg;
            listener.onPlayerState(playbackState.getState());
            break;
        }
        case 1: {
            VersionMessage version = (VersionMessage) msg;
            // getSessionKey is passed as the listener's salt argument, after the version numbers
            // and the secure flag.
            listener.onLoginRequest(version.getVersionMajor(), version.getVersionMinor(), version.isSecure(), version.getSessionKey());
            break;
        }
        case 65: {
            NameMessage name = (NameMessage) msg;
            listener.onTextMessage(name.getName());
            break;
        }
        case 66: {
            SleepTimerMessage status = (SleepTimerMessage) msg;
            // The same four values, in the same order, that FoobarWriter.setTimer sends.
            listener.onTimerChanged(status.isEnabled(), status.getMode(), status.getAction(), status.getMinutes());
            break;
        }
        case 3: {
            FlagMessage flag = (FlagMessage) msg;
            listener.onSessionActive(flag.isEnabled());
            break;
        }
        // Cases without braces share one switch scope, so local variable names must stay distinct
        // across all of them.
        case 50:
            DirectoryMessage directory = (DirectoryMessage) msg;
            listener.onPlaylistInfo(directory.getDirectory());
            break;
        case 22:
            ItemsMessage items = (ItemsMessage) msg;
            // getRevision is passed as onMediaList's requestId argument.
            listener.onMediaList(items.getItems(), items.getRevision());
            break;
        case 43:
            LyricsMessage key = (LyricsMessage) msg;
            listener.onLyrics(key.getLyrics(), key.getHash());
            break;
        case 58:
            CommandMessage command = (CommandMessage) msg;
            listener.setResultCode(command.getCommand());
            break;
        case 8: {
            BitmapMessage bitmap = (BitmapMessage) msg;
            // Types 8 and 60 both reach onImage with a bitmap and a hash, so the listener cannot
            // tell which type arrived.
            listener.onImage(bitmap.getBitmap(), bitmap.getHash());
            break;
        }

        // Types 12, 17 and 28 pass nothing on; the listener only learns that one arrived.
        case 12:
            listener.onSavedPlaylistsChanged();
            break;
        case 17:
            listener.onPlaylistChanged();
            break;

        case 11:
            PlayingIndexMessage volume = (PlayingIndexMessage) msg;
            listener.onPlayingIndexChanged(volume.getIndex());
            break;

        case 60:
            FramedBitmapMessage framedBitmap = (FramedBitmapMessage) msg;
            listener.onImage(framedBitmap.getBitmap(), framedBitmap.getHash());
            break;
        case 14:
            FolderTreeMessage folderTree = (FolderTreeMessage) msg;
            listener.onSavedPlaylists(folderTree.getFolder());
            break;
        case 47:
            AlbumCoverMessage metadata = (AlbumCoverMessage) msg;
            // The argument order follows onAlbumCover: the start time goes in as position, the
            // duration as imageType and the flags as generation.
            listener.onAlbumCover(metadata.getTitle(), metadata.getArtist(), metadata.getPayload(), metadata.getStartTime(), metadata.getDuration(), metadata.getFlags());
            break;

        case 16:
            PlaybackOrdersMessage strings = (PlaybackOrdersMessage) msg;
            listener.onPlaybackOrders(strings.getStrings());
            break;

        case 18:
            PositionMessage position = (PositionMessage) msg;
            // Type 18 goes to onIndexChanged and type 11 to onPlayingIndexChanged; the two
            // callbacks are distinct.
            listener.onIndexChanged(position.getPosition());
            break;

        case 52:
            ListingMessage listing = (ListingMessage) msg;
            // The ids and the entries arrive together in one call.
            listener.onFolderListing(listing.getIds(), listing.getEntries());
            break;

        case 28:
            // Type 28 is the same code that FoobarWriter.sendKeepAlive writes.
            listener.onKeepAlive();
            break;

        // Unknown type codes are ignored silently.
        default:
            break;

        }
    }

    /**
     * Read on every onMessage call; while it is null, messages are dropped.
     */
    private FoobarListener listener;
}
