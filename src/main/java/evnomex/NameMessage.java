/*
 * Skips a four-byte int and a two-byte short, then reads one string as the name; a buffer too
 * short for these becomes ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class NameMessage extends Message
{
	private String name;

	String getName()
	{
		return name;
	}

	@Override
	public int getType()
	{
		return 65;
	}

	private void readBody(ByteBuffer buf)
	{
		buf.getInt();
		buf.getShort();
		name = BufferStrings.readString(buf);
	}

	NameMessage(ByteBuffer buf) throws ProtocolException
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
