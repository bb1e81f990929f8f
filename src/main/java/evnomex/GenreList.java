/*
 * A list of genre name strings that reports the GENRES media type.
 */
package evnomex;

public class GenreList extends StringList {

	@Override
	public MediaType getType() {
		return MediaType.GENRES;
	}
	
	public GenreList(int initialCapacity) {
		super(initialCapacity);
	}
	
}
