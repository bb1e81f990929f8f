/*
 * Holds album entries and sorts them in place by album name, artist or year. The last field and
 * direction passed to sort are kept, so the getters can report how the list is currently ordered.
 * Sorting reorders the items list inherited from MediaList.
 */
package evnomex;

import java.util.Collections;
import java.util.Comparator;

public class AlbumList extends MediaList<FolderEntry> {
	
	private SortField sortField = SortField.ALBUM;
	private boolean reversed;
	
	public enum SortField {
		ALBUM,
		ARTIST,
		YEAR
	}
	
	public AlbumList(int initialCapacity) {
		super(initialCapacity);
	}
	
	public SortField getSortField() {
		return sortField;
	}
	
	public boolean isReversed() {
		return reversed;
	}

	@Override
	public MediaType getType() {
		return MediaType.ALBUMS;
	}
	
	/**
	 * The choice is stored before sorting. Ties always fall back to ascending name, even when
	 * reversed, and so does the case where both artists are null. With ARTIST and reversed false,
	 * an entry with a null artist sorts before any entry that has one.
	 */
	public void sort(final SortField sortField, final boolean reversed) {
		this.sortField = sortField;
		this.reversed = reversed;
		Collections.sort(items, new Comparator<FolderEntry>() {

			@Override
			public int compare(FolderEntry lhs, FolderEntry rhs) {
				int res = 0;
				if (sortField == SortField.ALBUM) {
					res = lhs.name.compareToIgnoreCase(rhs.name);
					if (reversed)
						res *= -1;
				}
				else if (sortField == SortField.ARTIST) {
					// Entries without an artist sort first by default, and last when reversed
					// is set.
					if (lhs.artist == null && rhs.artist == null) {
						res = lhs.name.compareToIgnoreCase(rhs.name);
					}
					else if (lhs.artist == null) {
						res = reversed ? 1 : -1;
					}
					else if (rhs.artist == null) {
						res = reversed ? -1 : 1;
					}
					else {
						res = lhs.artist.compareToIgnoreCase(rhs.artist);
						if (res == 0)
							res = lhs.name.compareToIgnoreCase(rhs.name);
						else if (reversed)
							res *= -1;
					}
				}
				else if (sortField == SortField.YEAR) {
					// For example, years 2001 and 1999 give -1, so 2001 comes first; with reversed
					// set this becomes 1.
					if (lhs.year != rhs.year) {
						// newer years come first unless reversed
						res = lhs.year > rhs.year ? -1 : 1;
						if (reversed)
							res *= -1;
					}
					else 
						res = lhs.name.compareToIgnoreCase(rhs.name);
				}
				return res;
			}
			
		});
	}

}
