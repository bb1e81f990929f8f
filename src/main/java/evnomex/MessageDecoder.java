/*
 * Turns a payload buffer of a given message type into a Message, or throws ProtocolException.
 */
package evnomex;

import java.nio.ByteBuffer;

public interface MessageDecoder {

	int getType();
	Message decode(int type, ByteBuffer payload) throws ProtocolException;
	
}
