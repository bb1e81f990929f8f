/*
 * Parses a count and then that many id, count and title records into a TrackGroup of SavedPlaylist
 * entries. The group's own count is fixed at -1 and it is not expanded. Underflow clears the
 * folder and becomes ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class FolderTreeMessage extends Message
{
	private TrackGroup folder;

	TrackGroup getFolder()
	{
		return folder;
	}

	@Override
	public int getType()
	{
		return 14;
	}

	private void readBody(ByteBuffer buf)
	{
		this.folder = new TrackGroup();
		folder.count = -1;
		folder.expanded = false;

		int count = buf.getInt();
		// A negative count, or one larger than the remaining bytes, cannot fit and is rejected
		// before the list is sized from it.
		if(count < 0 || count > buf.remaining())
			throw new BufferUnderflowException();
		folder.tracks = new ArrayList<SavedPlaylist>(count);
		for(int i = 0; i < count; ++i)
			readEntry(buf);
	}

	private void readEntry(ByteBuffer buf)
	{
		SavedPlaylist ti = new SavedPlaylist();
		ti.isFolder = false;
		ti.isProtected = false;
		ti.id = buf.getInt();
		ti.count = buf.getInt();
		ti.title = BufferStrings.readString(buf);
		folder.tracks.add(ti);
	}

	FolderTreeMessage(ByteBuffer buf) throws ProtocolException
	{
		try
		{
			readBody(buf);
		}
		catch(BufferUnderflowException ex)
		{
			folder = null;
			throw new ProtocolException();
		}
	}
}
