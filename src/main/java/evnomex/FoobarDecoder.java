/*
 * Maps a frame's type code to the message class that parses its payload, and returns
 * UnknownMessage for any other code. Type 61 wraps another message. Its header gives an
 * uncompressed length and an inner type, and the LZ4 block after it is expanded and decoded again
 * through the same switch. All parse failures surface as ProtocolException.
 */
package evnomex;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

public class FoobarDecoder implements MessageDecoder
{
	private final LZ4FastDecompressor decomp;

	/* An LZ4 block cannot expand any input byte to more than 255 output bytes. */
	private static final int LZ4_MAX_RATIO = 255;

	@Override
	public int getType()
	{
		// The same number FoobarWriter writes as the first int of every outgoing frame.
		return 1932704603;
	}

	private Message readCompressed(ByteBuffer buf) throws ProtocolException
	{
		// The header order is uncompressed length, then inner type, then a skipped short.
		int len = buf.getInt();
		int type = buf.getInt();
		buf.getShort();

		// The long cast keeps the product from overflowing int. For example, 100 compressed bytes
		// allow at most 25500 uncompressed.
		if(len < 0 || len > (long) buf.remaining() * LZ4_MAX_RATIO)
			throw new ProtocolException();

		ByteBuffer uncomp = ByteBuffer.allocate(len);
		try
		{
			// The fast decompressor fills uncomp to its capacity, so len must be the exact
			// uncompressed size or decompression fails.
			decomp.decompress(buf, uncomp);
		}
		catch(LZ4Exception ex)
		{
			throw new ProtocolException();
		}
		((Buffer) uncomp).flip();
		// A fresh ByteBuffer is big-endian, so the order is set to little-endian, like the frames
		// FoobarWriter builds.
		uncomp.order(ByteOrder.LITTLE_ENDIAN);

		return decode(type, uncomp);
	}

	@Override
	public Message decode(int msgType, ByteBuffer buf) throws ProtocolException
	{
		switch(msgType)
		{
			case 1:
				return new VersionMessage(buf);
			case 3:
				return new FlagMessage(buf);
			case 5:
				return new TrackInfoMessage(buf);
			case 6:
				return new PlaybackStateMessage(buf);
			case 8:
				return new BitmapMessage(buf);
			case 11:
				return new PlayingIndexMessage(buf);
			case 14:
				return new FolderTreeMessage(buf);
			case 61:
				try
				{
					return readCompressed(buf);
				}
				catch(BufferUnderflowException ex)
				{
					throw new ProtocolException();
				}
			case 16:
				return new PlaybackOrdersMessage(buf);
			case 17:
				return new AckMessage(buf);
			case 18:
				return new PositionMessage(buf);
			case 22:
				return new ItemsMessage(buf);
			case 47:
				return new AlbumCoverMessage(buf);
			case 50:
				return new DirectoryMessage(buf);
			case 66:
				return new SleepTimerMessage(buf);
			case 60:
				return new FramedBitmapMessage(buf);
			case 52:
				return new ListingMessage(buf);
			case 58:
				return new CommandMessage(buf);
			case 65:
				return new NameMessage(buf);
			case 43:
				return new LyricsMessage(buf);
			default:
				return new UnknownMessage(msgType);
		}
	}

	public FoobarDecoder()
	{
		// fastestJavaInstance uses the pure-Java implementation, with no native library.
		decomp = LZ4Factory.fastestJavaInstance().fastDecompressor();
	}
}
