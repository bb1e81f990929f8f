/*
 * Builds little-endian payloads by hand and feeds them to the FOOBAR and WINAMP decoders.
 * compressed wraps an inner message in the compressed frame. malformed checks that a bad length
 * raises ProtocolException rather than any other error.
 */
package evnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jpountz.lz4.LZ4Factory;

import org.junit.Test;

/** LZ4-wrapped frames (type 45 WINAMP, 61 FOOBAR) decode to the inner message; malformed lengths are protocol errors. */
public class DecoderTest {
    /**
     * The frame is a 10-byte header followed by an LZ4 block of the inner bytes. The header holds
     * the declared inner length, the inner type and a zero short. declaredLength may differ from
     * the real length, which is how a bad frame is made.
     */
    private static ByteBuffer compressed(int innerType, byte[] inner, int declaredLength) {
        byte[] block = LZ4Factory.fastestJavaInstance().fastCompressor().compress(inner);
        ByteBuffer buf = ByteBuffer.allocate(10 + block.length).order(ByteOrder.LITTLE_ENDIAN);
        // flip puts the limit at the end of the block and the position back to 0, so the decoder
        // reads the whole frame.
        buf.putInt(declaredLength).putInt(innerType).putShort((short) 0).put(block).flip();
        return buf;
    }

    /**
     * Four little-endian bytes, which decode to a playing index as inner type 11.
     */
    private static byte[] volume(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    @Test
    public void bothModesUnwrapCompressedFrames() throws ProtocolException {
        // Inner type 11 decodes to PlayingIndexMessage2 under WINAMP and to PlayingIndexMessage
        // under FOOBAR.
        Message winamp = new WinampDecoder().decode(45, compressed(11, volume(7), 4));
        assertEquals(7, ((PlayingIndexMessage2) winamp).getIndex());
        Message foobar = new FoobarDecoder().decode(61, compressed(11, volume(9), 4));
        assertEquals(9, ((PlayingIndexMessage) foobar).getIndex());
    }

    private static ByteBuffer payload(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void malformed(MessageDecoder decoder, int type, ByteBuffer payload) {
        ((Buffer) payload).rewind();
        assertThrows(ProtocolException.class, () -> decoder.decode(type, payload));
    }

    @Test
    public void malformedLengthsAreProtocolErrors() {
        // A declared length of 3 against 4 real bytes must fail in both modes.
        malformed(new FoobarDecoder(), 61, compressed(11, volume(9), 3));
        malformed(new WinampDecoder(), 45, compressed(11, volume(7), 3));
        FoobarDecoder foobar = new FoobarDecoder();
        // String list and folder tree counts.
        malformed(foobar, 16, payload(8).putInt(-1));
        malformed(foobar, 14, payload(8).putInt(-1));
        // A folder entry's name length.
        malformed(foobar, 52, payload(40).putInt(1).putInt(0).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(-1));
        // Track metadata's title length.
        malformed(foobar, 47, payload(30).putInt(-1));
        // A track record's title length of 32768, negative as a short.
        malformed(foobar, 22, payload(40).putInt(0).putInt(1).put((byte) 7).putShort(Short.MIN_VALUE));
        // A framed bitmap's image length.
        malformed(foobar, 60, payload(30).putInt(-100));
    }
}
