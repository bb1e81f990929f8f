/*
 * Parses an image length, a skipped byte, a flags byte, a 16-byte hash and the encoded image,
 * which is decoded into a Bitmap. Flag bit 0x01 adds two anchor ints and one skipped int after the
 * image. Failures become ProtocolException.
 */
package evnomex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class FramedBitmapMessage extends Message
{
	private Bitmap bitmap;
	private byte[] hash;
	/**
	 * Stays -1 when the anchor flag is clear.
	 */
	private int anchorX = -1;
	private int anchorY = -1;
	
	FramedBitmapMessage(ByteBuffer buf) throws ProtocolException
	{
		try
		{
			if (!readBody(buf))
			{
				throw new ProtocolException();
			}
		}
		catch (BufferUnderflowException ex)
		{
			bitmap = null;
			hash = null;
			throw new ProtocolException();
		}
	}
	
	@Override
	public int getType()
	{
		return 60;
	}
	
	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	byte[] getHash()
	{
		return hash;
	}
	
	private boolean readBody(ByteBuffer buf)
	{
		int imgLen = buf.getInt();
		buf.get();
		byte flags = buf.get();
		hash = new byte[16];
		buf.get(hash);
		
		if (imgLen < 0 || buf.remaining() < imgLen)
		{
			throw new BufferUnderflowException();
		}
		// The decoder reads from a duplicate limited to exactly imgLen bytes, so it cannot consume
		// past the image. buf itself stays at the image start unless the anchor block is read.
		ByteBuffer dupe = buf.duplicate();
		((Buffer) dupe).position(buf.position());
		((Buffer) dupe).limit(dupe.position()+imgLen);
		bitmap = BitmapFactory.decodeStream(new BufferInputStream(dupe));
		
		if (bitmap == null)
		{
			return false;
		}
		
		if ((flags & 0x01) != 0)
		{
			/* Set anchor point. */
			((Buffer) buf).position(buf.position()+imgLen);
			anchorX = buf.getInt();
			anchorY = buf.getInt();
			buf.getInt();
		}
		
		return true;
	}
}
