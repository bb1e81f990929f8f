/*
 * Parses an 11-byte body: a major and a minor version byte, a secure flag and an 8-byte session
 * key. Underflow becomes ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class VersionMessage extends Message
{
	private int versionMajor;
	private int versionMinor;
	private boolean secure;
	private byte[] sessionKey;

	@Override
	public int getType()
	{
		return 1;
	}

	int getVersionMajor()
	{
		return versionMajor;
	}

	int getVersionMinor()
	{
		return versionMinor;
	}

	boolean isSecure()
	{
		return secure;
	}

	byte[] getSessionKey()
	{
		return sessionKey;
	}

	private void readBody(ByteBuffer buf)
	{
		// Masking with 0xFF reads the version bytes unsigned, so 0xC8 gives 200 rather than -56;
		// any nonzero third byte sets secure.
		versionMajor = buf.get() & 0xFF;
		versionMinor = buf.get() & 0xFF;
		secure = buf.get() != 0;
		sessionKey = new byte[8];
		buf.get(sessionKey);
	}

	VersionMessage(ByteBuffer buf) throws ProtocolException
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
