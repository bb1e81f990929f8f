/*
 * Parses a track listing into a Playlist: a count and an index, then, for a non-empty listing, a
 * flags byte, a name and one fixed-layout record per track. readEntry appends to the playlist that
 * readBody has just created. Rejected or truncated bodies surface as ProtocolException.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class DirectoryMessage extends Message
{
	private Playlist directory;

	public Playlist getDirectory()
	{
		return directory;
	}

	@Override
	public int getType()
	{
		return 50;
	}

	private boolean readBody(ByteBuffer buf)
	{
		boolean good = true;
		directory = new Playlist();
		int count = buf.getInt();
		directory.index = buf.getInt();
		directory.tracks = new ArrayList<Track>(count);
		// With a count of zero no flags byte is read, so the playlist keeps an empty track list
		// and no name.
		if(count != 0)
		{
			byte flags = buf.get();
			if((flags & 0x01) != 0)
				directory.expanded = true;
			// Bit 0x02 is required for a non-empty listing; if it is clear, no entries are read
			// and the body is rejected.
			if((flags & 0x02) != 0)
			{
				directory.name = BufferStrings.readString(buf);

				for(int i = 0; i < count; ++i)
					readEntry(buf);
			}
			else
				good = false;
		}

		return good;
	}

	private void readEntry(ByteBuffer buf)
	{
		Track t = new Track();
		t.position = buf.getInt();
		t.durationMs = buf.getInt();
		t.trackNumber = buf.getShort();
		t.discNumber = buf.get();
		t.flags = buf.get();
		t.year = buf.getShort();
		t.bitrate = buf.getShort();
		t.channels = buf.getShort();
		t.bitDepth = buf.getShort();
		// The fixed part of a record is 28 bytes. Each of the four strings then follows, and one
		// extra byte after each string is skipped even when the string is empty.
		short titleLen = buf.getShort();
		short artistLen = buf.getShort();
		short albumLen = buf.getShort();
		short albumArtistLen = buf.getShort();
		if (titleLen != 0)
		{
			byte[] titleBytes = new byte[titleLen];
			buf.get(titleBytes);
			t.title = Utf8Codec.decode(titleBytes);
		}
		buf.get();
		if (artistLen != 0)
		{
			byte[] artistBytes = new byte[artistLen];
			buf.get(artistBytes);
			t.artist = Utf8Codec.decode(artistBytes);
		}
		buf.get();
		if (albumLen != 0)
		{
			byte[] albumBytes = new byte[albumLen];
			buf.get(albumBytes);
			t.album = Utf8Codec.decode(albumBytes);
		}
		buf.get();
		if (albumArtistLen != 0)
		{
			byte[] albumArtistBytes = new byte[albumArtistLen];
			buf.get(albumArtistBytes);
			t.albumArtist = Utf8Codec.decode(albumArtistBytes);
		}
		buf.get();
		directory.tracks.add(t);
	}

	DirectoryMessage(ByteBuffer buf) throws ProtocolException
	{
		try
		{
			if(!readBody(buf))
				throw new ProtocolException();
		}
		catch(BufferUnderflowException ex)
		{
			directory = null;
			throw new ProtocolException();
		}
	}
}
