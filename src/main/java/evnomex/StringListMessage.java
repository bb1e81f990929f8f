package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class StringListMessage extends Message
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
		strings = new ArrayList<String>(length);
		for(int i = 0; i < length; ++i)
			strings.add(BufferStrings.readString(buf));
	}

	StringListMessage(ByteBuffer buf) throws ProtocolException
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
