/*
 * Reads one int as the position. The -1 default never reaches a caller, because a buffer too short
 * for the int makes the constructor throw.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class PositionMessage extends Message
{
	private int position = -1;

	PositionMessage(ByteBuffer buf) throws ProtocolException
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

	public int getPosition()
	{
		return position;
	}

	@Override
	public int getType()
	{
		return 18;
	}

	private void readBody(ByteBuffer buf)
	{
		position = buf.getInt();
	}
}
