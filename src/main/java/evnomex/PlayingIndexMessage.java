/*
 * Parses a type 11 body holding one signed 4-byte index. A body under four bytes throws
 * ProtocolException, so the -1 default never reaches callers.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class PlayingIndexMessage extends Message
{
	private int index = -1;

	PlayingIndexMessage(ByteBuffer buf) throws ProtocolException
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

	@Override
	public int getType()
	{
		return 11;
	}

	public int getIndex()
	{
		return index;
	}

	private void readBody(ByteBuffer buf)
	{
		index = buf.getInt();
	}
}
