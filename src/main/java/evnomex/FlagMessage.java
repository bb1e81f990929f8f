/*
 * Reads a single byte as an on/off flag; only the value 1 counts as enabled, and any other value
 * counts as disabled.
 */
package evnomex;

import java.nio.ByteBuffer;

class FlagMessage extends Message
{
	private boolean enabled;

	@Override
	public int getType()
	{
		return 3;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	FlagMessage(ByteBuffer buf) throws ProtocolException
	{
		if(buf.remaining() < 1)
			throw new ProtocolException();
		enabled = buf.get() == 1;
	}
}
