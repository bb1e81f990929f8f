package evnomex;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jpountz.lz4.LZ4Factory;

import org.junit.Test;

/** LZ4-wrapped frames (type 45 WINAMP, 61 FOOBAR) decode to the inner message. */
public class DecoderTest {
    private static ByteBuffer compressed(int innerType, byte[] inner, int declaredLength) {
        byte[] block = LZ4Factory.fastestJavaInstance().fastCompressor().compress(inner);
        ByteBuffer buf = ByteBuffer.allocate(10 + block.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(declaredLength).putInt(innerType).putShort((short) 0).put(block).flip();
        return buf;
    }

    private static byte[] volume(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    @Test
    public void bothModesUnwrapCompressedFrames() throws ProtocolException {
        Message winamp = new MessageDecoder2().decode(45, compressed(11, volume(7), 4));
        assertEquals(7, ((VolumeMessage2) winamp).getVolume());
        Message foobar = new PacketDecoder().decode(61, compressed(11, volume(9), 4));
        assertEquals(9, ((VolumeMessage) foobar).getVolume());
    }

    @Test(expected = ProtocolException.class)
    public void aWrongDeclaredLengthIsAProtocolError() throws ProtocolException {
        new PacketDecoder().decode(61, compressed(11, volume(9), 3));
    }
}
