/*
 * Parses an 11-byte greeting: major and minor version bytes, an enabled byte and an 8-byte session
 * key; a shorter buffer becomes ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class HelloMessage extends Message {
	@Override
	public int getType() {
		return 1;
	}
	
	private int major = 0;
	private int minor = 0;
	private boolean enabled = false;
	private byte[] sessionKey = null;
	
	HelloMessage(ByteBuffer buffer) throws ProtocolException {
		try {
			read(buffer);
		}
		catch (BufferUnderflowException ex) { throw new ProtocolException(); }
	}
	
	int getMajor() {
		return major;
	}
	
	int getMinor() {
		return minor;
	}
	
	boolean isEnabled() {
		return enabled;
	}
	
	byte[] getSessionKey() {
		return sessionKey;
	}
	
	private void read(ByteBuffer buffer) {
		// Masking with 0xFF reads the byte unsigned, so 0xFF gives 255 rather than -1.
		major = buffer.get() & 0xFF;
		minor = buffer.get() & 0xFF;
		enabled = buffer.get() != 0;
		this.sessionKey = new byte[8];
		buffer.get(this.sessionKey);
	}
}
