/*
 * A folder entry with file and child counts that always reports FOLDER.
 */
package evnomex;

public class FolderEntry2 extends Entry {
	public int fileCount;
	public int childCount;
	
	@Override
	public EntryType getType() {
		return EntryType.FOLDER;
	}
	
}
