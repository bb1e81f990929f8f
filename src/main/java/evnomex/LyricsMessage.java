/*
 * Parses a type 43 body into a 16-byte hash and optional lyrics decoded by Utf8Codec. The
 * constructor reads the whole body and turns a short buffer into ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class LyricsMessage extends Message
{
	private byte[] hash;
	private String lyrics;

	String getLyrics()
	{
		return lyrics;
	}

	byte[] getHash()
	{
		return hash;
	}

	@Override
	public int getType()
	{
		return 43;
	}

	private void readBody(ByteBuffer buf)
	{
		int nameLength = buf.getInt();
		hash = new byte[16];
		buf.get(hash);
		// A length of zero or less reads no lyrics bytes and leaves lyrics null.
		if(nameLength > 0)
		{
			byte[] lyricsBytes = new byte[nameLength];
			buf.get(lyricsBytes);
			lyrics = Utf8Codec.decode(lyricsBytes);
		}
	}

	LyricsMessage(ByteBuffer buf) throws ProtocolException
	{
		try
		{
			readBody(buf);
		}
		catch(BufferUnderflowException ex)
		{
			hash = null;
			lyrics = null;
			throw new ProtocolException();
		}
	}
}
