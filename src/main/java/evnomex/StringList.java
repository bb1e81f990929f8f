package evnomex;

/**
 * The constructor is package-private, so only classes in evnomex can extend this list.
 */
public abstract class StringList extends MediaList<String> {
	
	StringList(int initialCapacity) {
		super(initialCapacity);
	}
	
}
