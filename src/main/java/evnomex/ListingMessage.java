/*
 * Parses a listing of folder and file entries, plus a list of integer ids, into a FolderList.
 * After a count, an id count and a skipped short come the ids. Each entry then has a header whose
 * type bits choose a file or folder layout and whether a trailing date int follows. Out-of-range
 * lengths and truncated data become ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class ListingMessage extends Message
{
	private FolderList entries;
	/**
	 * Filled in place during parsing and returned directly by getIds.
	 */
	private final ArrayList<Integer> ids = new ArrayList<Integer>();

	@Override
	public int getType()
	{
		return 52;
	}

	ListingMessage(ByteBuffer buf) throws ProtocolException
	{
		try
		{
			readBody(buf);
		}
		catch(BufferUnderflowException ex)
		{
			throw new ProtocolException();
		}
	}

	ArrayList<Integer> getIds()
	{
		return ids;
	}

	FolderList getEntries()
	{
		return entries;
	}

	private static void checkLength(ByteBuffer buf, int length)
	{
		if(length < 0 || length > buf.remaining())
			throw new BufferUnderflowException();
	}

	private void readBody(ByteBuffer buf)
	{
		int count = buf.getInt();
		// A negative count, or one above the remaining byte count, is rejected before the
		// FolderList is sized from it.
		checkLength(buf, count);
		entries = new FolderList(count);
		int idCount = buf.getInt();
		buf.getShort(); // unused
		// A zero or negative idCount reads no ids.
		for(int i = 0; i < idCount; ++i)
			ids.add(buf.getInt());
		for(int i = 0; i < count; ++i)
		{
			short type = buf.getShort();
			buf.getShort(); // unused
			int id = buf.getInt();
			buf.getInt(); // unused
			// Type bit 0 selects a file entry and bit 1 adds a date: type 3 gives a dated file
			// entry, type 2 a dated folder entry and type 0 a plain folder entry.
			if((type & 1) != 0)
			{
				FileEntry fileEnt = new FileEntry();
				fileEnt.id = id;
				fileEnt.size = buf.getInt();
				fileEnt.sampleRate = buf.getShort();
				fileEnt.rating = buf.get();
				fileEnt.flags = buf.get();
				fileEnt.bitrate = buf.getShort();
				fileEnt.channels = buf.getShort();
				fileEnt.bitDepth = buf.getShort();
				fileEnt.year = buf.getShort();
				short fileNameLen = buf.getShort();
				short pathLen = buf.getShort();
				short artistLen = buf.getShort();
				short albumLen = buf.getShort();
				short titleLen = buf.getShort();
				// Each of the five strings is followed by one byte that is skipped, even when the
				// string is empty.
				if(fileNameLen != 0)
				{
					checkLength(buf, fileNameLen);
					byte[] name = new byte[fileNameLen];
					buf.get(name);
					fileEnt.name = Utf8Codec.decode(name);
				}
				buf.get();
				if(pathLen != 0)
				{
					checkLength(buf, pathLen);
					byte[] path = new byte[pathLen];
					buf.get(path);
					fileEnt.path = Utf8Codec.decode(path);
				}
				buf.get();
				if(artistLen != 0)
				{
					checkLength(buf, artistLen);
					byte[] artist = new byte[artistLen];
					buf.get(artist);
					fileEnt.artist = Utf8Codec.decode(artist);
				}
				buf.get();
				if(albumLen != 0)
				{
					checkLength(buf, albumLen);
					byte[] album = new byte[albumLen];
					buf.get(album);
					fileEnt.album = Utf8Codec.decode(album);
				}
				buf.get();
				if(titleLen != 0)
				{
					checkLength(buf, titleLen);
					byte[] title = new byte[titleLen];
					buf.get(title);
					fileEnt.songTitle = Utf8Codec.decode(title);
				}
				buf.get();
				if((type & 2) != 0)
					fileEnt.date = buf.getInt();
				entries.add(fileEnt);
			}
			else
			{
				FolderEntry2 dirEnt = new FolderEntry2();
				dirEnt.id = id;
				dirEnt.childCount = buf.getInt();
				dirEnt.fileCount = buf.getInt();
				int nameLength = buf.getInt();
				// Folder names use an int length rather than a short. A zero length gives an empty
				// byte array, which is still passed to the decoder.
				checkLength(buf, nameLength);
				byte[] nameBytes = new byte[nameLength];
				buf.get(nameBytes);
				dirEnt.name = Utf8Codec.decode(nameBytes);
				buf.get();
				if((type & 2) != 0)
					dirEnt.date = buf.getInt();
				entries.add(dirEnt);
			}
		}
	}
}
