/*
 * Parses a flags byte and fixed fields into a PlayerState, copying each field only when its flag
 * bit marks it present.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class PlaybackStateMessage extends Message
{
	private PlayerState state;

	public PlayerState getState()
	{
		return state;
	}

	@Override
	public int getType()
	{
		return 6;
	}

	private void readBody(ByteBuffer buf)
	{
		state = new PlayerState();
		byte flags = buf.get();
		byte temp = buf.get();

		if((flags & 0x01) != 0)
		{
			if(temp == 1)
				state.state = PlayerState.PlaybackState.PLAYING;
			else if(temp == 2)
				state.state = PlayerState.PlaybackState.PAUSED;
			else if(temp == 3)
				state.state = PlayerState.PlaybackState.STOPPED;
		}

		// The order, volume and position fields are always read to keep the layout fixed, even
		// when their flags are clear and the values are dropped.
		short order = buf.getShort();
		if((flags & 0x08) != 0)
			state.playbackOrder = order;

		// Masking reads the volume unsigned, so a raw 0xFFFF gives 65535, not -1.
		int temp2 = buf.getShort() & 0xFFFF;
		if((flags & 0x02) != 0)
			state.volume = temp2;

		temp2 = buf.getInt();
		if((flags & 0x04) != 0)
			state.position = temp2;

		if((flags & 0x10) != 0)
			state.stopAfterCurrent = buf.get() != 0;
	}

	PlaybackStateMessage(ByteBuffer buf) throws ProtocolException
	{
		try
		{
			readBody(buf);
		}
		catch(BufferUnderflowException ex)
		{
			state = null;
			throw new ProtocolException();
		}
	}
}
