/*
 * A generic list wrapper over an ArrayList; subclasses name their media type and may sort the
 * items field directly.
 */
package evnomex;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class MediaList<T> {
	/**
	 * Package-visible so subclasses in evnomex can sort it in place.
	 */
	final ArrayList<T> items;
	
	MediaList(int initialCapacity) {
		items = new ArrayList<T>(initialCapacity);
	}
	
	public int size() {
		return items.size();
	}
	
	public T get(int index) {
		return items.get(index);
	}
	
	public void add(T item) {
		items.add(item);
	}
	
	public Iterator<T> iterator() {
		return items.iterator();
	}
	
	public abstract MediaType getType();
	
	public enum MediaType {
		GENRES,
		ARTISTS,
		COMPOSERS,
		TRACKS,
		ALBUMS,
		FOLDERS
	}
	
}
