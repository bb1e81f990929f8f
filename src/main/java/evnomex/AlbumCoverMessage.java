/*
 * Parses the type 47 payload. A header of three lengths, two ints, a flag byte and a skipped byte
 * comes first. Then come an optional UTF-8 title, an optional UTF-8 artist and a byte blob, each
 * with one separator byte consumed before the next. Any short or inconsistent payload surfaces
 * from the constructor as ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class AlbumCoverMessage extends Message
{
	private int position;
	private int duration;
	private byte flags;
	private String title;
	private String artist;
	private byte[] key;

	@Override
	public int getType()
	{
		return 47;
	}

	int getStartTime()
	{
		return position;
	}

	int getDuration()
	{
		return duration;
	}

	byte getFlags()
	{
		return flags;
	}

	public String getTitle()
	{
		return title;
	}

	public String getArtist()
	{
		return artist;
	}

	public byte[] getPayload()
	{
		return key;
	}

	private static void checkLength(ByteBuffer buf, int length)
	{
		// A negative length is rejected here before new byte[] would throw
		// NegativeArraySizeException, which the constructor does not catch.
		if(length < 0 || length > buf.remaining())
			throw new BufferUnderflowException();
	}

	private void readBody(ByteBuffer buf)
	{
		// All three lengths are read first, so each later read can be checked against what
		// remains.
		int titleLength = buf.getInt();
		int artistLength = buf.getInt();
		int keyLen = buf.getInt();
		position = buf.getInt();
		duration = buf.getInt();
		flags = buf.get();
		// The byte after the flags is read and discarded.
		buf.get();
		// A zero length skips the read and leaves title null rather than an empty string.
		if(titleLength != 0)
		{
			checkLength(buf, titleLength);
			byte[] titleBytes = new byte[titleLength];
			buf.get(titleBytes);
			title = Utf8Codec.decode(titleBytes);
		}

		// The separator byte is consumed even when titleLength is 0, so an absent title still
		// needs it.
		buf.get();
		if(artistLength != 0)
		{
			checkLength(buf, artistLength);
			byte[] artistBytes = new byte[artistLength];
			buf.get(artistBytes);
			artist = Utf8Codec.decode(artistBytes);
		}

		buf.get();
		// The blob is always checked and allocated, so a keyLen of 0 gives an empty array, never
		// null.
		checkLength(buf, keyLen);
		key = new byte[keyLen];
		buf.get(key);
	}

	/**
	 * The buffer's position advances as fields are read, so the caller's buffer is consumed even
	 * when parsing fails.
	 */
	AlbumCoverMessage(ByteBuffer buf) throws ProtocolException
	{
		try
		{
			readBody(buf);
		}
		catch(BufferUnderflowException ex)
		{
			throw new ProtocolException();
		}
	}
}
