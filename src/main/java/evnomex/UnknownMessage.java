/*
 * Carries only the type code it was built with, which getType reports back.
 */
package evnomex;

/** Marker class for an unknown message type. */
class UnknownMessage extends Message
{
	private final int type;

	UnknownMessage(int type)
	{
		this.type = type;
	}

	@Override
	public int getType()
	{
		return type;
	}
}
