/*
 * A list of artist name strings that reports the ARTISTS media type.
 */
package evnomex;

public class ArtistList extends StringList {

	@Override
	public MediaType getType() {
		return MediaType.ARTISTS;
	}
	
	public ArtistList(int initialCapacity) {
		super(initialCapacity);
	}
	
}
