/*
 * Reads a single command byte and maps the values 1 to 5 onto Status.ResultCode constants; a
 * missing byte becomes ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class CommandMessage extends Message
{
	/**
	 * Stays NONE for any other byte value, since the switch has no default branch.
	 */
	private Status.ResultCode command = Status.ResultCode.NONE;

	CommandMessage(ByteBuffer buf) throws ProtocolException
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
		return 58;
	}

	Status.ResultCode getCommand()
	{
		return command;
	}

	private void readBody(ByteBuffer buf)
	{
		byte cmd = buf.get();
		switch(cmd)
		{
			case 1:
				command = Status.ResultCode.STANDBY;
				break;
			case 2:
				command = Status.ResultCode.SHUTDOWN;
				break;
			case 3:
				command = Status.ResultCode.EXIT;
				break;
			case 4:
				command = Status.ResultCode.CONFIG;
				break;
			case 5:
				command = Status.ResultCode.KICKED;
				break;
		}
	}
}
