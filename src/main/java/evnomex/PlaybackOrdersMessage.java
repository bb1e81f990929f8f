/*
 * Parses a type 16 body: a 4-byte count, then that many strings read by BufferStrings.readString
 * and kept in arrival order. A negative count or any underflow makes the constructor throw
 * ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class PlaybackOrdersMessage extends Message
{
	private ArrayList<String> strings;

	@Override
	public int getType()
	{
		return 16;
	}

	ArrayList<String> getStrings()
	{
		return strings;
	}

	private void readBody(ByteBuffer buf)
	{
		int length = buf.getInt();
		// Each string takes at least its terminator, so a count above the bytes left is malformed.
		if(length < 0 || length > buf.remaining())
			throw new BufferUnderflowException();
		// A count of zero gives an empty list, not null.
		strings = new ArrayList<String>(length);
		for(int i = 0; i < length; ++i)
			strings.add(BufferStrings.readString(buf));
	}

	PlaybackOrdersMessage(ByteBuffer buf) throws ProtocolException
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
