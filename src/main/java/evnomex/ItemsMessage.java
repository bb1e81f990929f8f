/*
 * Parses a revision, a count and a type byte, then that many entries into the MediaList subclass
 * the type selects. Track and album entries carry a fixed header, length-checked strings and a
 * size used to step to the next entry, however much of the entry was parsed. Unknown types and
 * truncated data become ProtocolException.
 */
package evnomex;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class ItemsMessage extends Message
{
	private MediaList items;
	private int revision;

	@Override
	public int getType()
	{
		return 22;
	}

	public MediaList getItems()
	{
		return items;
	}

	int getRevision()
	{
		return revision;
	}

	/**
	 * Guards every length read from the wire: negative or past-the-end values are treated as
	 * underflow, so the constructor reports ProtocolException.
	 */
	private static void checkLength(ByteBuffer buf, int length)
	{
		if(length < 0 || length > buf.remaining())
			throw new BufferUnderflowException();
	}

	private void readStrings(ByteBuffer buf, StringList strings, int countNum)
	{
		for(int i = 0; i < countNum; ++i)
			strings.add(BufferStrings.readString(buf));
	}

	private void readTracks(ByteBuffer buf, TrackList tracks, int countNum)
	{
		for(int i = 0; i < countNum; ++i)
		{
			Track track = new Track();
			short titleLen = buf.getShort();
			short compLen = buf.getShort();
			short artistLen = buf.getShort();
			track.bitrate = buf.getShort();
			int fileSize = buf.getInt();
			track.durationMs = buf.getInt();
			track.year = buf.getShort();
			track.flags = buf.get();
			byte flags2 = buf.get();
			((Buffer) buf).mark();
			// The three strings fill artist, title and album in that order. Each is followed by
			// one byte that is skipped even when the string is empty.
			if(titleLen != 0)
			{
				checkLength(buf, titleLen);
				byte[] titleBytes = new byte[titleLen];
				buf.get(titleBytes);
				track.artist = Utf8Codec.decode(titleBytes);
			}
			buf.get();
			if(compLen != 0)
			{
				checkLength(buf, compLen);
				byte[] compBytes = new byte[compLen];
				buf.get(compBytes);
				track.title = Utf8Codec.decode(compBytes);
			}
			buf.get();
			if(artistLen != 0)
			{
				checkLength(buf, artistLen);
				byte[] artistBytes = new byte[artistLen];
				buf.get(artistBytes);
				track.album = Utf8Codec.decode(artistBytes);
			}
			buf.get();
			// Bit 0 of the second flags byte adds a bit depth and one more string.
			if((flags2 & 1) != 0)
			{
				track.bitDepth = buf.getShort();
				short sortLen = buf.getShort();
				if(sortLen != 0)
				{
					checkLength(buf, sortLen);
					byte[] sortBytes = new byte[sortLen];
					buf.get(sortBytes);
					track.formattedTitle = Utf8Codec.decode(sortBytes);
				}
				buf.get();
			}
			((Buffer) buf).reset();
			// fileSize is measured from the mark set after the fixed header, so rewinding and
			// skipping it lands on the next entry. With fileSize 40 and 30 bytes of strings
			// parsed, the cursor ends 40 bytes past the mark and 10 unread bytes are skipped. The
			// check keeps position() within the limit.
			checkLength(buf, fileSize);
			((Buffer) buf).position(buf.position() + fileSize);
			tracks.add(track);
		}
	}

	/**
	 * Album entries use the same mark-and-skip scheme as tracks, and their two strings are stored
	 * as name and artist.
	 */
	private void readItems(ByteBuffer buf, AlbumList list, int countNum)
	{
		for(int i = 0; i < countNum; ++i)
		{
			FolderEntry entry = new FolderEntry();
			short nameLen = buf.getShort();
			short locLen = buf.getShort();
			entry.count = buf.getShort();
			entry.year = buf.getShort();
			int fileSize = buf.getInt();
			((Buffer) buf).mark();
			if(nameLen != 0)
			{
				checkLength(buf, nameLen);
				byte[] nameBytes = new byte[nameLen];
				buf.get(nameBytes);
				entry.name = Utf8Codec.decode(nameBytes);
			}
			buf.get();
			if(locLen != 0)
			{
				checkLength(buf, locLen);
				byte[] pathBytes = new byte[locLen];
				buf.get(pathBytes);
				entry.artist = Utf8Codec.decode(pathBytes);
			}
			buf.get();
			((Buffer) buf).reset();
			checkLength(buf, fileSize);
			((Buffer) buf).position(buf.position() + fileSize);
			list.add(entry);
		}
	}

	private boolean readBody(ByteBuffer buf)
	{
		this.revision = buf.getInt();
		int countNum = buf.getInt();
		int type = buf.get();
		// A count larger than the remaining bytes, or a negative count, is rejected before any
		// list is sized from it.
		checkLength(buf, countNum);
		switch(type)
		{
			// Unlisted type bytes make readBody return false; types 7 and 8 both produce a
			// TrackList.
			default:
				return false;
			case 0:
				items = new ArtistList(countNum);
				readStrings(buf, (StringList)items, countNum);
				break;
			case 2:
				items = new GenreList(countNum);
				readStrings(buf, (StringList)items, countNum);
				break;
			case 4:
				items = new ComposerList(countNum);
				readStrings(buf, (StringList)items, countNum);
				break;
			case 7:
			case 8:
				items = new TrackList(countNum);
				readTracks(buf, (TrackList)items, countNum);
				break;
			case 6:
				items = new AlbumList(countNum);
				readItems(buf, (AlbumList)items, countNum);
				break;
		}
		return true;
	}

	ItemsMessage(ByteBuffer buf) throws ProtocolException
	{
		try
		{
			if(!readBody(buf))
				throw new ProtocolException();
		}
		catch(BufferUnderflowException ex)
		{
			throw new ProtocolException();
		}
	}
}
