/*
 * Decodes a type 38 payload into fields that the getters return unchanged. The constructor turns
 * any underflow from read into ProtocolException, so a caller gets either a fully read message or
 * an exception.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Type 38: a title, an artist and a data blob with its offset, size and flag byte.
 */
class AlbumCoverMessage2 extends Message {
	@Override
	public int getType() {
		return 38;
	}
	
	private String title;
	private String artist;
	private byte[] data;
	private int offset;
	private int size;
	private byte flags;
	
	int getOffset() {
		return this.offset;
	}
	
	int getSize() {
		return this.size;
	}
	
	byte getFlags() {
		return this.flags;
	}
	
	public String getTitle() {
		return this.title;
	}
	
	public String getArtist() {
		return this.artist;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	/**
	 * Layout: five 4-byte ints (the title, artist and data lengths, then offset and size), a flag
	 * byte, a pad byte, then title, NUL, artist, NUL, data. Each NUL is present even when its
	 * string is empty.
	 */
	private void read(ByteBuffer buffer) {
		// For example, title "ab", an empty artist and 3 data bytes take 20 + 2 + 2 + 1 + 1 + 3 =
		// 29 bytes.
		int titleLen = buffer.getInt();
		int artistLen = buffer.getInt();
		int dataLen = buffer.getInt();
		this.offset = buffer.getInt();
		this.size = buffer.getInt();
		this.flags = buffer.get();
		buffer.get(); // Pad.
		// A zero length skips the read and leaves the string null rather than empty.
		if (titleLen != 0) {
			checkLength(buffer, titleLen);
			byte[] titleBytes = new byte[titleLen];
			buffer.get(titleBytes);
			this.title = Utf8Codec.fromBytes(titleBytes);
		}
		buffer.get(); // Null terminator.
		if (artistLen != 0) {
			checkLength(buffer, artistLen);
			byte[] artistBytes = new byte[artistLen];
			buffer.get(artistBytes);
			this.artist = Utf8Codec.fromBytes(artistBytes);
		}
		buffer.get(); // Null terminator.
		// A zero data length gives an empty array, never null.
		checkLength(buffer, dataLen);
		this.data = new byte[dataLen];
		buffer.get(this.data);
	}

	/**
	 * A negative length would otherwise throw NegativeArraySizeException, which the constructor
	 * does not catch.
	 */
	private static void checkLength(ByteBuffer buffer, int length) {
		// For example, with 10 bytes remaining, a length of 10 passes, while 11 or -1 throws.
		if (length < 0 || length > buffer.remaining())
			throw new BufferUnderflowException();
	}

	/**
	 * read advances the caller's buffer, so after a ProtocolException its position is wherever
	 * parsing stopped.
	 */
	AlbumCoverMessage2(ByteBuffer buffer) throws ProtocolException {
		try {
			read(buffer);
		}
		catch (BufferUnderflowException ex) { throw new ProtocolException(); }
	}
}
