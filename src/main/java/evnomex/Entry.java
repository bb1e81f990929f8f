/*
 * The base for listed entries, with name, date and id; subclasses report folder or file.
 */
package evnomex;

public abstract class Entry {
	public String name;
	public int date;
	public int id;
	
	public enum EntryType {
		FOLDER,
		FILE
	}

	public abstract EntryType getType();
}
