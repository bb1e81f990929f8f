/*
 * Parses a fixed five-byte body, one byte then one int, and discards both; a buffer too short for
 * them becomes ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class AckMessage extends Message
{
	@Override
	public int getType()
	{
		return 17;
	}

	private void readBody(ByteBuffer buf)
	{
		buf.get();
		buf.getInt();
	}

	AckMessage(ByteBuffer buf) throws ProtocolException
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
