/*
 * Decodes a type-5 message body from a ByteBuffer into a Track: fixed-width numbers, a 16-byte
 * cover hash, four length-prefixed UTF-8 strings each followed by a skipped byte, then an optional
 * extension block whose flag byte selects further fields. The constructor turns any buffer
 * underflow into a ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class TrackInfoMessage extends Message {
    @Override
    public int getType() {
        return 5;
    }

    public Track getTrack() {
        return track;
    }

    /**
     * Decode the body of a response message.
     *
     * @param body   the body
     */
    private void readBody(ByteBuffer body) {
        track = new Track();
        track.position = body.getInt();
        track.durationMs = body.getInt();
        track.trackNumber = body.getShort();
        // Masking treats the byte as unsigned, so a stored 0xC8 gives 200 rather than -56.
        track.sampleRate = (short) (body.get() & 0xFF);
        track.rating = body.get();
        track.coverHash = new byte[16];
        body.get(track.coverHash);
        track.index = body.getShort();

        // All four unsigned lengths (0–255) come before any string, and the strings follow in the
        // same order.
        int titlelen  = body.get() & 0xFF;
        int artistlen = body.get() & 0xFF;
        int albumlen  = body.get() & 0xFF;
        int genrelen  = body.get() & 0xFF;
        // A zero length leaves the string null, but the byte after it is still consumed.
        if (titlelen != 0) {
            byte[] data = new byte[titlelen];
            body.get(data);
            track.title = Utf8Codec.decode(data);
        }
        body.get(); // junk byte after title
        if (artistlen != 0) {
            byte[] data = new byte[artistlen];
            body.get(data);
            track.artist = Utf8Codec.decode(data);
        }
        body.get(); // junk byte after artist
        if (albumlen != 0) {
            byte[] data = new byte[albumlen];
            body.get(data);
            track.album = Utf8Codec.decode(data);
        }
        body.get(); // junk byte after album
        if (genrelen != 0) {
            byte[] data = new byte[genrelen];
            body.get(data);
            track.genre = Utf8Codec.decode(data);
        }
        body.get(); // junk byte after genre

        // Optional extended fields, selected by a bit mask
        if (body.hasRemaining()) {
            track.composerLength = body.getShort();
            track.year = body.getShort();
            track.bitrate = body.getShort();
            byte bits = body.get();
            // The byte after the flags is read and discarded.
            body.get();
            if ((bits & 0x01) != 0) {
                track.complete = true;
            }
            if ((bits & 0x02) != 0 /* blocksize */) {
                track.blockSize = body.getInt();
            }
            // With flags 0x06, blockSize is read first, then this length byte and its text.
            if ((bits & 0x04) != 0 /* tracklen */) {
                int tracklen = body.get() & 0xFF;
                if (tracklen != 0) {
                    byte[] tracknumber = new byte[tracklen];
                    body.get(tracknumber);
                    track.trackNumberText = Utf8Codec.decode(tracknumber);
                }
            }
        }
    }

    TrackInfoMessage(ByteBuffer body) throws ProtocolException {
        try {
            readBody(body);
        } catch (BufferUnderflowException ex) {
            track = null;
            throw new ProtocolException();
        }
    }

    private Track track;
}
