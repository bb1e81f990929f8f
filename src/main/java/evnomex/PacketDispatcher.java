package evnomex;

/**
 * Routes each decoded message by getType() to one MessageListener2 callback. Every cast assumes a
 * type code is produced only by its matching message class; a mismatch throws ClassCastException.
 */
public class PacketDispatcher implements MessageListener {
    public void setListener(MessageListener2 aListener) {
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
            TrackInfoMessage trackInfo = (TrackInfoMessage) msg;
            listener.onTrackInfo(trackInfo.getTrack());
            break;
        }
        case 6: {
            PlaybackStateMessage playbackState = (PlaybackStateMessage) msg;
            listener.onPlaybackState(playbackState.getState());
            break;
        }
        case 1: {
            VersionMessage version = (VersionMessage) msg;
            listener.onVersion(version.getMajor(), version.getMinor(), version.getRevision(), version.getBuild());
            break;
        }
        case 65: {
            NameMessage name = (NameMessage) msg;
            listener.onName(name.getName());
            break;
        }
        case 66: {
            PlayerStatusMessage status = (PlayerStatusMessage) msg;
            listener.onPlayerStatus(status.isBlack(), status.getDisplayMode(), status.getConnectionState(), status.getNet());
            break;
        }
        case 3: {
            FlagMessage flag = (FlagMessage) msg;
            listener.onFlag(flag.getFlag());
            break;
        }
        // Cases without braces share one switch scope, so local variable names must stay distinct
        // across all of them.
        case 50:
            DirectoryMessage directory = (DirectoryMessage) msg;
            listener.onDirectory(directory.getEntries());
            break;
        case 22:
            ItemsMessage items = (ItemsMessage) msg;
            listener.onItems(items.getStart(), items.getItems());
            break;
        case 43:
            KeyMessage key = (KeyMessage) msg;
            listener.onKey(key.getKey(), key.getValue());
            break;
        case 58:
            CommandMessage command = (CommandMessage) msg;
            listener.onCommand(command.getCommand());
            break;
        case 8: {
            BitmapMessage bitmap = (BitmapMessage) msg;
            listener.onBitmap(bitmap.getBitmap(), bitmap.getTag());
            break;
        }

        // Types 12, 17 and 28 pass nothing on; the listener only learns that one arrived.
        case 12:
            listener.onType12();
            break;
        case 17:
            listener.onType17();
            break;

        case 11:
            VolumeMessage volume = (VolumeMessage) msg;
            listener.onVolume(volume.getVolume());
            break;

        case 60:
            FramedBitmapMessage framedBitmap = (FramedBitmapMessage) msg;
            listener.onFramedBitmap(framedBitmap.getBitmap(), framedBitmap.getFrame());
            break;
        case 14:
            FolderTreeMessage folderTree = (FolderTreeMessage) msg;
            listener.onFolderTree(folderTree.getTree());
            break;
        case 47:
            TrackMetadataMessage metadata = (TrackMetadataMessage) msg;
            listener.onTrackMetadata(metadata.getTag(), metadata.getId(), metadata.getDatabase(), metadata.getAlbum(), metadata.getArtist(), metadata.getCodec());
            break;

        case 16:
            StringListMessage strings = (StringListMessage) msg;
            listener.onStringList(strings.getStrings());
            break;

        case 18:
            PositionMessage position = (PositionMessage) msg;
            listener.onPosition(position.getPosition());
            break;

        case 52:
            ListingMessage listing = (ListingMessage) msg;
            listener.onListing(listing.getOffset(), listing.getEntries());
            break;

        case 28:
            listener.onType28();
            break;

        // Unknown type codes are ignored silently.
        default:
            break;

        }
    }

    private MessageListener2 listener;
}
