/*
 * Serializes every client request for the WINAMP server. Each public method sizes a body and gets
 * a header-filled little-endian buffer from newPacket. It then puts its fields in wire order,
 * flips the buffer and passes it to protocol.feed; nothing is kept between calls. Many requests
 * share packet type 4 or 7 and differ only by a one-byte opcode followed by a 4-byte value. Body
 * sizes must match exactly what is written, because the header states the size.
 */
package evnomex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Builds outgoing packets as a 12-byte header (magic, type, body size) plus body, and hands each
 * one to protocol.feed.
 */
public class WinampWriter {
    /**
     * The protocol receives every packet built here; the writer holds no other state.
     */
    public WinampWriter(ProtocolBase aProtocol) {
        protocol = aProtocol;
    }

    /**
     * Create a new packet.
     *
     * @param type   the messages type.
     * @param size   the messages body size
     */
    private ByteBuffer newPacket(int type, int size) {
        // Holds exactly 12 + size bytes. Writing more than size body bytes throws
        // BufferOverflowException. Writing fewer makes the flipped packet shorter than its header
        // claims.
        ByteBuffer buffer = ByteBuffer.allocate(12 + size);
        // Set before any put, so header and body fields are little-endian. For example, type 4
        // goes out as 04 00 00 00.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Every packet starts with this fixed value, followed by the type and the body size, each
        // 4 bytes.
        buffer.putInt(0x71d9873b); // magic
        buffer.putInt(type);
        buffer.putInt(size);
        return buffer;
    }

    public void rateCurrentTrack(byte val) {
        // One byte holds the rating as given, with no range check.
        ByteBuffer buffer = newPacket(10, 1);
        buffer.put(val);
        // flip sets the limit to the bytes written and rewinds, so feed sees the packet from its
        // header.
        buffer.flip();
        protocol.feed(buffer);
    }

    public void sendPayload(byte[] bytes) {
        // The body is fixed at 16 bytes, so the array must be exactly 16 long.
        ByteBuffer buffer = newPacket(22, 16);
        buffer.put(bytes);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestTrackInfo(int position, int playlist) {
        // TrackDetailsFragment passes -1 as the playlist for the current one, and the reply comes
        // back as type 51.
        ByteBuffer buffer = newPacket(32, 8);
        // The wire order is the playlist first.
        buffer.putInt(playlist);
        buffer.putInt(position);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void setVolume(short volume) {
        ByteBuffer buffer = newPacket(7, 5);
        // Opcode 6 is followed by volume / 256 and then the volume itself, each as a short. A
        // volume of 1000 goes out as 06, 03 00, E8 03.
        buffer.put((byte) 6);
        buffer.putShort((short) (volume / 256));
        buffer.putShort((short) volume);
        buffer.flip();
        protocol.feed(buffer);
    }

    // { Type:7 } [ Type:1 Value:4 ]
    private void writeCommand(byte type, int val) {
        // Packet type 7. The hand-built five-byte bodies further down use packet type 4, so they
        // are not interchangeable with this despite the same layout.
        ByteBuffer buffer = newPacket(7, 5);
        // The opcode byte and the 4-byte value fill the 5-byte body exactly.
        buffer.put(type);
        buffer.putInt(val);
        buffer.flip();
        protocol.feed(buffer);
    }

    /**
     * Plays by sending val with opcode 7 through writeCommand. clearPlaylist also uses opcode 7,
     * but in packet type 4.
     */
    public void playTrack(int val) {
        writeCommand((byte) 7, val);
    }

    public void createPlaylist(String field, int value) {
        // A null field throws NullPointerException here, before anything is sent.
        byte[] str = Utf8Codec.encode(field);
        // Lengths are UTF-8 byte counts, not characters. For "ab" the body is 4+2+4+2+1 = 13
        // bytes. The length field excludes the terminating zero.
        ByteBuffer buffer = newPacket(42, 4+2+4+str.length+1);
        buffer.putInt(value);
        // A zero short sits between the value and the string length.
        buffer.putShort((short) 0);
        buffer.putInt(str.length);
        buffer.put(str);
        buffer.put((byte) 0);
        buffer.flip();
        protocol.feed(buffer);
    }


    public void sendShutdownAction(Status.ShutdownAction action) {
        ByteBuffer buffer = newPacket(4, 5);
        buffer.put((byte) 14);
        // An action not listed here sends nothing. A null action throws NullPointerException from
        // the enum switch.
        switch (action) {
        case STANDBY:
            buffer.putInt(0);
            break;
        case REBOOT:
            buffer.putInt(1);
            break;
        case SHUTDOWN:
            buffer.putInt(2);
            break;
        default:
            return;
        }
        buffer.flip();
        protocol.feed(buffer);
    }

    public void sendPlaybackCommand(PlaybackCommand command) {
        int type = 0;
        // The codes are not sequential; NEXT is 8 and PREV is 9. An unlisted command sends
        // nothing.
        switch (command) {
        case PLAY:    type = 1;  break;
        case PAUSE:   type = 2;  break;
        case STOP:    type = 3;  break;
        case PREV:    type = 9;  break;
        case NEXT:    type = 8;  break;
        case RANDOM:  type = 14; break;
        default:
            return;
        }
        // These commands carry no argument, so the value is always 0.
        writeCommand((byte) type, 0);
    }

    public void setRepeatMode(PlayerState.RepeatMode mode) {
        int value = 0;
        // An unlisted mode sends nothing, and a null mode throws NullPointerException from the
        // switch.
        switch (mode) {
        case OFF:   value = 0; break;
        case TRACK: value = 1; break;
        case ALL:   value = 2; break;
        default:
            return;
        }
        writeCommand((byte) 5, value);
    }

    public void setShuffle(boolean state) {
        writeCommand((byte) 4, state ? 1 : 0);
    }

    public void stopAndClear() {
        writeCommand((byte) 15, 0);
    }

    public void sendLogin(String passwd, byte minor, byte[] salt) {
        byte[] hash = new byte[16];
        // A null password throws NullPointerException, and an empty one skips hashing.
        if (!passwd.isEmpty()) {
            byte[] passwordBytes = Utf8Codec.encode(passwd);
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                // The digest covers the UTF-8 password followed by the salt. Swapping the two
                // updates changes the hash.
                md5.update(passwordBytes);
                md5.update(salt);
                hash = md5.digest();
            } catch (NoSuchAlgorithmException ex) {
                // fall back to the all-zero hash
            }
        }
        // The body is the 16-byte hash, one fixed byte and the minor byte, 18 bytes in all.
        ByteBuffer buffer = newPacket(2, 16 + 1 + 1);
        buffer.put(hash);
        // 129 cast to a byte is 0x81, which Java reads back as -127.
        buffer.put((byte) (128 + 1));
        buffer.put(minor);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestStatus() {
        ByteBuffer buffer = newPacket(4, 1 + 4 + 4);
        // Opcode 2 is followed by two zero ints, 9 bytes in all.
        buffer.put((byte) 2);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void search(String str, int val) {
        byte[] bytes = Utf8Codec.encode(str);
        // For "abc" the body is 4 + 3 + 1 = 8 bytes.
        ByteBuffer buffer = newPacket(24, 4 + bytes.length + 1);
        // The 4-byte val comes before the string, which is zero-terminated and has no length
        // field.
        buffer.putInt(val);
        buffer.put(bytes);
        buffer.put((byte) 0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void enqueueSearchResults(int searchId, int playlist, int track, int where) {
        // Four ints in argument order plus a trailing zero short make 18 bytes.
        ByteBuffer buffer = newPacket(44, 16 + 2);
        buffer.putInt(searchId);
        buffer.putInt(playlist);
        buffer.putInt(track);
        buffer.putInt(where);
        buffer.putShort((short) 0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void setTimer(boolean enabled, Status.SleepTimerMode mode,
                           Status.SleepTimerAction action, int minutes) {
        // Uses the same byte codes that SleepTimerMessage decodes (TIME 1, PLAYBACK 2, STOP 1,
        // SHUTDOWN 2, STANDBY 3). Changing a code on one side needs the same change on the other.
        ByteBuffer buffer = newPacket(51, 8);
        buffer.put((byte)(enabled ? 1 : 0));
        switch (mode) {
        case PLAYBACK:
            buffer.put((byte) 2);
            break;
        case TIME:
            buffer.put((byte) 1);
            break;
        default:
            break;
        }
        switch (action) {
        case SHUTDOWN:
            buffer.put((byte) 2);
            break;
        case STANDBY:
            buffer.put((byte) 3);
            break;
        case STOP:
            buffer.put((byte) 1);
            break;
        default:
            break;
        }
        buffer.put((byte) 0);
        // For enabled, TIME, STOP and 30 minutes, the body is 01 01 01 00 1E 00 00 00.
        buffer.putInt(minutes);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestPlaylist(int val) {
        // This request and the opcode requests below all use packet type 4 with a 5-byte body of
        // opcode and int. requestStatus, requestCover and deleteTrack differ: they add a second
        // int.
        ByteBuffer buffer = newPacket(4, 1 + 4);
        buffer.put((byte) 1);
        buffer.putInt(val);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestTimer() {
        ByteBuffer buffer = newPacket(4, 5);
        buffer.put((byte) 19);
        buffer.putInt(0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestCover(int position, short size) {
        ByteBuffer buffer = newPacket(4, 1 + 4 + 4);
        buffer.put((byte) 3);
        buffer.putInt(position);
        // The short is sign-extended, so -1 goes out as FF FF FF FF.
        buffer.putInt((int) size);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void deleteTrack(int position) {
        ByteBuffer buffer = newPacket(4, 1 + 4 + 4);
        buffer.put((byte) 10);
        buffer.putInt(position);
        // Each call sends the constant 1 after the position. Track.position values after the
        // deleted row shift down by one.
        buffer.putInt(1);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestArtists(int value) {
        ByteBuffer buffer = newPacket(4, 1 + 4);
        buffer.put((byte) 13);
        buffer.putInt(value);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void selectEqualizerPreset(int value) {
        // Opcode 10 here travels in packet type 7, while deleteTrack's opcode 10 travels in packet
        // type 4.
        writeCommand((byte) 10,  value);
    }

    public void sendKeepAlive() {
        // An empty body gives a 12-byte header-only packet.
        ByteBuffer buffer = newPacket(23, 0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void setEqualizerEnabled(boolean state) {
        // Packet type 7 with opcode 18; requestEqualizerPresets reuses 18 under packet type 4.
        writeCommand((byte) 18, state ? 1 : 0);
    }

    public void requestAlbums(int val) {
        writeCommand((byte) 17, val);
    }
    public void setBands(short counter, ArrayList<ShortPair> entries) {
        // Each entry takes 4 bytes after a 10-byte preamble. With 3 entries the body is 4 + 6 + 12
        // = 22 bytes.
        ByteBuffer buffer = newPacket(48, 4 + 6 + (entries.size() * 4));
        buffer.put((byte) entries.size());
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put((byte) 0); // Filler
        buffer.putShort((short) 0);
        buffer.putShort(counter); // Pre-amp
        buffer.putShort((short) 0);

        for (ShortPair r : entries) {
            // Only each pair's second value is sent; the first is replaced by a zero short.
            buffer.putShort((short) 0);
            buffer.putShort(r.second);
        }
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestEqualizer() {
        ByteBuffer buffer = newPacket(4, 1 + 4);
        buffer.put((byte) 17);
        buffer.putInt(0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestEqualizerPresets() {
        ByteBuffer buffer = newPacket(4, 1 + 4);
        buffer.put((byte) 18);
        buffer.putInt(0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestPlaylistIndex() {
        ByteBuffer buffer = newPacket(4, 1 + 4);
        buffer.put((byte) 5);
        buffer.putInt(0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestLyrics() {
        ByteBuffer buffer = newPacket(4, 1 + 4);
        buffer.put((byte) 11);
        buffer.putInt(0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void clearPlaylist(int value) {
        ByteBuffer buffer = newPacket(4, 5);
        buffer.put((byte) 7); // Type:1
        buffer.putInt(value); // Val1:4
        buffer.flip();
        protocol.feed(buffer);
    }

    public void selectPlaylist(int val) {
        ByteBuffer buffer = newPacket(4, 5);
        buffer.put((byte) 9);
        buffer.putInt(val);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void deletePlaylist(int val) {
        ByteBuffer buffer = newPacket(4, 5);
        buffer.put((byte) 12); // Type:1
        buffer.putInt(val); // Val1:4
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestGenres(int val) {
        ByteBuffer buffer = newPacket(4, 5);
        buffer.put((byte) 16); // Type:1
        buffer.putInt(val);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void browse(int type, String artist, String album,
                                  String title, String extension) {
        byte[] artistBytes = null;
        byte[] albumBytes = null;
        byte[] titleBytes = null;
        byte[] extensionBytes = null;

        // Each string is encoded only when non-null and non-empty. The same null checks then drive
        // the size, the mask and the writes, so the three stay in step.
        if (artist != null && !artist.isEmpty()) {
            artistBytes = Utf8Codec.encode(artist);
        }
        if (album != null && !album.isEmpty()) {
            albumBytes = Utf8Codec.encode(album);
        }
        if (title != null && !title.isEmpty()) {
            titleBytes = Utf8Codec.encode(title);
        }
        if (extension != null && !extension.isEmpty()) {
            extensionBytes = Utf8Codec.encode(extension);
        }

        // Null or empty strings are left out entirely, terminator included. Each present string
        // adds its byte length + 1.
        int size = 4 + 4 +
            (artistBytes != null ? artistBytes.length + 1 : 0) +
            (albumBytes != null ? albumBytes.length + 1 : 0) +
            (titleBytes != null ? titleBytes.length + 1 : 0) +
            (extensionBytes != null ? extensionBytes.length + 1 : 0);

        // Bits 0 to 3 flag artist, album, title and extension, and the strings are written in that
        // same order. For artist "ab" plus title "x", n = 5 and size = 8 + 3 + 2 = 13.
        int n = 0;
        if (artistBytes != null) n |= 1 << 0;
        if (albumBytes != null) n |= 1 << 1;
        if (titleBytes != null) n |= 1 << 2;
        if (extensionBytes != null) n |= 1 << 3;

        ByteBuffer buffer = newPacket(39, size);
        // The caller's type comes first, then the presence mask n, which tells the reader which
        // strings follow.
        buffer.putInt(type);
        buffer.putInt(n);
        if (artistBytes != null) {
            buffer.put(artistBytes);
            buffer.put((byte) 0);
        }
        if (albumBytes != null) {
            buffer.put(albumBytes);
            buffer.put((byte) 0);
        }
        if (titleBytes != null) {
            buffer.put(titleBytes);
            buffer.put((byte) 0);
        }
        if (extensionBytes != null) {
            buffer.put(extensionBytes);
            buffer.put((byte) 0);
        }
        buffer.flip();
        protocol.feed(buffer);
    }

    public void enqueueFromLibrary(int tag, int id, int database,
                             String album, String artist, String codec,
                             String title) {
        byte[] albumBytes = null;
        byte[] artistBytes = null;
        byte[] codecBytes = null;
        byte[] titleBytes = null;

        if (album != null && !album.isEmpty()) {
            albumBytes = Utf8Codec.encode(album);
        }
        if (artist != null && !artist.isEmpty()) {
            artistBytes = Utf8Codec.encode(artist);
        }
        if (codec != null && !codec.isEmpty()) {
            codecBytes = Utf8Codec.encode(codec);
        }
        if (title != null && !title.isEmpty()) {
            titleBytes = Utf8Codec.encode(title);
        }

        // A database of -2 means the field is absent. Otherwise bit 28 is set and 4 bytes follow
        // the strings. For album "a" and database 7, n = 0x10000001 and the length is 12 + 2 + 4 =
        // 18.
        int length = 4 + 4 + 4 +
            (albumBytes != null ? albumBytes.length + 1 : 0) +
            (artistBytes != null ? artistBytes.length + 1 : 0) +
            (codecBytes != null ? codecBytes.length + 1 : 0) +
            (titleBytes != null ? titleBytes.length + 1 : 0) +
            (database != -2 ? 4 : 0);

        int n = 0;
        // Unlike in browse, album is bit 0 and comes before artist, and codec takes bit 2.
        if (albumBytes != null) n |= (1 << 0);
        if (artistBytes != null) n |= (1 << 1);
        if (codecBytes != null) n |= (1 << 2);
        if (titleBytes != null) n |= (1 << 3);
        if (database != -2) n |= (1 << 28);

        ByteBuffer buffer = newPacket(40, length);
        buffer.putInt(tag);
        buffer.putInt(n);
        // id is always written, unflagged, between the mask and the strings.
        buffer.putInt(id);
        if (albumBytes != null) {
            buffer.put(albumBytes);
            buffer.put((byte) 0);
        }
        if (artistBytes != null) {
            buffer.put(artistBytes);
            buffer.put((byte) 0);
        }
        if (codecBytes != null) {
            buffer.put(codecBytes);
            buffer.put((byte) 0);
        }
        if (titleBytes != null) {
            buffer.put(titleBytes);
            buffer.put((byte) 0);
        }
        if (database != -2) {
            buffer.putInt(database);
        }
        buffer.flip();
        protocol.feed(buffer);
    }

    public void seek(int value) {
        // Seeks with opcode 12 in packet type 7, passing value as given.
        writeCommand((byte) 12, value);
    }

    public void playDynamicPlaylist(byte rating, boolean atLeast) {
        // The three-byte body is a zero byte, the rating, then 0 or 1.
        ByteBuffer buffer = newPacket(0x1B, 3);
        buffer.put((byte) 0);
        buffer.put(rating); // Type:1
        buffer.put(atLeast ? (byte) 1 : (byte) 0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void playUnplayed() {
        ByteBuffer buffer = newPacket(0x1B, 3);
        // Same packet type and size as playDynamicPlaylist, but the first byte is 1 and the other
        // two are 0.
        buffer.put((byte) 1);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestComposers(int value) {
        // This body has no opcode byte: it is just the 4-byte value, in packet type 20.
        ByteBuffer buffer = newPacket(20, 4);
        buffer.putInt(value);
        buffer.flip();
        protocol.feed(buffer);
    }

    public void requestPlaylists(int value) {
        // Opcode 16 here is in packet type 7; requestGenres uses 16 under packet type 4.
        writeCommand((byte) 16, value);
    }

    public void requestAlbumCover(String url, String extension, short counter,
                           int channels, int sampleRate, byte bitsPerSample) {
        // A null or empty url sends nothing.
        if (url == null || url.isEmpty()) {
            return;
        }
        // url is non-empty here, so urlBytes always holds at least one byte.
        byte[] urlBytes = Utf8Codec.encode(url);
        byte[] extBytes = null;
        if (extension != null && !extension.isEmpty()) {
            extBytes = Utf8Codec.encode(extension);
        }

        // For url "abc" the body is 12 + 2 + 2 + 3 + 1 = 20 bytes. An extension "mp3" adds 4 + 4
        // more, giving 28.
        int size = (3 * 4) + 2 + (2 * 1) + urlBytes.length + 1;

        byte hasExtension = 0;
        // hasExtension is 1 only when extension bytes exist, and it also decides whether the tail
        // is written below.
        if (extBytes != null && extBytes.length != 0) {
            hasExtension++;
            size += 4 + (extBytes.length + 1);
        }

        ByteBuffer buffer = newPacket(37, size);
        // The length written excludes the terminating zero that follows the url bytes.
        buffer.putInt(urlBytes.length); // Size:4;
        buffer.putInt(channels); // Channels:4
        // The fields go out in a different order from the parameters: url length, channels,
        // sampleRate, counter, bitsPerSample, then the flag.
        buffer.putInt(sampleRate);
        buffer.putShort(counter); // Counter:2
        buffer.put(bitsPerSample); // BitsPerSample:1
        buffer.put(hasExtension); // HasExtension:1
        buffer.put(urlBytes);
        buffer.put((byte) 0);
        if (hasExtension != 0) {
            // The extension tail is its byte length, its bytes and a zero, which matches the 4 +
            // length + 1 added to size.
            buffer.putInt(extBytes.length);
            buffer.put(extBytes);
            buffer.put((byte) 0);
        }
        buffer.flip();
        protocol.feed(buffer);
    }

    private final ProtocolBase protocol;
}
