/*
 * Holds a mix of folder and file entries and sorts them in place by name or date. The last field
 * and direction are stored for the getters. Sorting relies on each entry's getType to put folders
 * ahead of files.
 */
package evnomex;

import java.util.Collections;
import java.util.Comparator;

public class FolderList extends MediaList<Entry> {
	
	private FolderSortField sortField = FolderSortField.NAME;
	private boolean reversed;
	
	public enum FolderSortField {
		NAME, DATE
	}
	
	public FolderList(int initialCapacity) {
		super(initialCapacity);
	}
	
	public FolderSortField getSortField() {
		return sortField;
	}
	
	public boolean isReversed() {
		return reversed;
	}
	
	@Override
	public MediaType getType() {
		return MediaType.FOLDERS;
	}
	
	public void sort(final FolderSortField sortField, final boolean reversed) {
		this.sortField = sortField;
		this.reversed = reversed;
		Collections.sort(items, new Comparator<Entry>() {

			@Override
			public int compare(Entry o1, Entry o2) {
				int res = 0;
				Entry.EntryType t1 = o1.getType();
				//folders are always sorted before files
				if (t1 != o2.getType()) {
					// This check comes first and ignores reversed, so folders stay ahead of files
					// in every ordering.
					res = t1 == Entry.EntryType.FOLDER ? -1 : 1;
				}
				else if (sortField == FolderSortField.NAME) {
					res = o1.name.compareToIgnoreCase(o2.name);
					if (reversed)
						res *= -1;
				}
				else if (sortField == FolderSortField.DATE) {
					// For example, dates 500 and 300 give -1, so the newer entry comes first;
					// equal dates fall back to ascending name.
					if (o1.date != o2.date) {
						// newer entries come first unless reversed
						res = o1.date > o2.date ? -1 : 1;
						if (reversed)
							res *= -1;
					}
					else
						res = o1.name.compareToIgnoreCase(o2.name);
				}
				return res;
			}
			
		});
	}
	
}
