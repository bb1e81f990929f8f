package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class LyricsMessage extends Message
{
	private byte[] key;
	private String name;

	String getName()
	{
		return name;
	}

	byte[] getKey()
	{
		return key;
	}

	@Override
	public int getType()
	{
		return 43;
	}

	private void readBody(ByteBuffer buf)
	{
		int nameLength = buf.getInt();
		key = new byte[16];
		buf.get(key);
		if(nameLength > 0)
		{
			byte[] nameBytes = new byte[nameLength];
			buf.get(nameBytes);
			name = Utf8Codec.decode(nameBytes);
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
			key = null;
			name = null;
			throw new ProtocolException();
		}
	}
}
