package standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Little-endian payload building and reading, as the app's writers and decoders lay it out. */
final class Wire {
    private Wire() {
    }

    static byte[] utf8(String s) {
        return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
    }

    /** Reads UTF-8 bytes up to and including a 0 terminator; the rest of the buffer if none. */
    static String str0(ByteBuffer b) {
        int start = b.position();
        int end = start;
        while (end < b.limit() && b.get(end) != 0)
            end++;
        byte[] raw = new byte[end - start];
        b.get(raw);
        if (b.hasRemaining())
            b.get();
        return new String(raw, StandardCharsets.UTF_8);
    }

    static String str(ByteBuffer b, int len) {
        byte[] raw = new byte[len];
        b.get(raw);
        return new String(raw, StandardCharsets.UTF_8);
    }

    static final class Out {
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Out u8(int v) {
            buf.write(v);
            return this;
        }

        Out i16(int v) {
            buf.write(v);
            buf.write(v >> 8);
            return this;
        }

        Out i32(int v) {
            i16(v);
            return i16(v >> 16);
        }

        Out i64(long v) {
            i32((int) v);
            return i32((int) (v >>> 32));
        }

        Out raw(byte[] b) {
            buf.write(b, 0, b.length);
            return this;
        }

        /** The UTF-8 bytes and a 0 terminator. */
        Out str0(String s) {
            return raw(utf8(s)).u8(0);
        }

        int size() {
            return buf.size();
        }

        byte[] bytes() {
            return buf.toByteArray();
        }
    }
}
