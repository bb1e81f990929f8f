/*
 * Decodes a one-byte control code into a Status.ResultCode action.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class ControlMessage extends Message {
	@Override
	public int getType() { return 43; }
	
	/**
	 * Stays NONE when the byte matches no case in read, so an unknown code is not an error.
	 */
	private Status.ResultCode action = Status.ResultCode.NONE;
	
	ControlMessage(ByteBuffer buffer) throws ProtocolException {
		try {
			read(buffer);
		} catch (BufferUnderflowException ex) {
			throw new ProtocolException();
		}
	}
	
	Status.ResultCode getAction() {
		return this.action;
	}
	
	private void read(ByteBuffer buffer) {
		// An empty buffer makes get() throw, which the constructor turns into ProtocolException;
		// e.g. byte 0x08 yields KICKED.
		switch (buffer.get()) {
			case 0x01: this.action = Status.ResultCode.STANDBY; break;
			case 0x02: this.action = Status.ResultCode.SHUTDOWN; break;
			case 0x03: this.action = Status.ResultCode.EXIT; break;
			case 0x04: this.action = Status.ResultCode.CONFIG; break;
			case 0x08: this.action = Status.ResultCode.KICKED; break;
			case 0x10: this.action = Status.ResultCode.ERROR; break;
		}
	}
}
