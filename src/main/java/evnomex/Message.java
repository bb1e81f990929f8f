/*
 * The base for messages; each subclass reports an integer type code.
 */
package evnomex;

public abstract class Message {

	public abstract int getType();
	
}
