/*
 * Static helpers that read zero-terminated UTF-8 strings and copy the remaining bytes of a buffer.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads zero-terminated UTF-8 strings from a payload and copies received chunks.
 */
class BufferStrings {
	/**
	 * Reads the bytes up to the next zero byte, consumes that zero and decodes the bytes as UTF-8.
	 * A payload that ends before the zero underflows.
	 */
	static String readString(ByteBuffer buf) {
		int start = buf.position();
		int end = start;
		while (true) {
			if (end >= buf.limit())
				throw new BufferUnderflowException();
			// buf.get(end) reads by index without moving the position, so nothing is consumed
			// until a terminator is found.
			if (buf.get(end) == 0)
				break;
			++end;
		}
		byte[] data = new byte[end - start];
		buf.get(data);
		// Consumes the terminator. For example, bytes 'h', 'i', 0 decode two bytes and move the
		// position by three.
		buf.get();
		return Utf8Codec.decode(data);
	}

	/**
	 * Copies the remaining bytes into a new buffer, so the caller may reuse its own.
	 */
	static ByteBuffer copy(ByteBuffer src) {
		ByteBuffer copy = ByteBuffer.allocate(src.remaining());
		copy.order(ByteOrder.LITTLE_ENDIAN);
		// duplicate leaves src's position unchanged, and the copy is always little-endian whatever
		// order src has.
		copy.put(src.duplicate());
		copy.flip();
		return copy;
	}
}
