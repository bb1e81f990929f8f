/*
 * A file entry carrying its path, size, audio properties such as bitrate and sample rate, rating
 * and tag text; it always reports FILE.
 */
package evnomex;

public class FileEntry extends Entry {
	public int size;
	public String path;
	public byte flags;
	public short bitrate;
	public short sampleRate;
	public short channels;
	public short bitDepth;
	public short year;
	public byte rating;
	public String artist;
	public String album;
	public String songTitle;
	
	@Override
	public EntryType getType() {
		return EntryType.FILE;
	}
	
}
