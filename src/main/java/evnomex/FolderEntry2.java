package evnomex;

public class FolderEntry2 extends Entry {
	public int folderId;
	public int childCount;
	
	@Override
	public EntryType getType() {
		return EntryType.FOLDER;
	}
	
}
