/*
 * A list of composer name strings that reports the COMPOSERS media type.
 */
package evnomex;

public class ComposerList extends StringList {

	@Override
	public MediaType getType() {
		return MediaType.COMPOSERS;
	}
	
	public ComposerList(int initialCapacity) {
		super(initialCapacity);
	}
	
}
