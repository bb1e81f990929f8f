/*
 * A list of Track items that reports the TRACKS media type.
 */
package evnomex;

public class TrackList extends MediaList<Track> {

	@Override
	public MediaType getType() {
		return MediaType.TRACKS;
	}
	
	public TrackList(int initialCapacity) {
		super(initialCapacity);
	}
	
}
