/*
 * Holds only a type id for a message with no parsed payload.
 */
package evnomex;

class UnknownMessage2 extends Message {
	@Override
	public int getType() {
		return typeId;
	}
	
	private final int typeId;
	
	UnknownMessage2(int typeId) {
		this.typeId = typeId;
	}
}
