/*
 * Parses a body made of an image length, a 16-byte hash and encoded image bytes, and decodes the
 * image into an Android Bitmap. A short buffer or an image the decoder rejects both end in
 * ProtocolException, and on underflow the fields are cleared first.
 */
package evnomex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class BitmapMessage extends Message
{
	private Bitmap bitmap;
	private byte[] hash;

	@Override
	public int getType()
	{
		return 8;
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
		hash = new byte[16];
		buf.get(hash);
		if(buf.remaining() < imgLen)
			throw new BufferUnderflowException();

		bitmap = BitmapFactory.decodeStream(new BufferInputStream(buf));

		return bitmap != null;
	}

	BitmapMessage(ByteBuffer buf) throws ProtocolException
	{
		try
		{
			if(!readBody(buf))
				throw new ProtocolException();
		} catch(BufferUnderflowException ex)
		{
			bitmap = null;
			hash = null;
			throw new ProtocolException();
		}
	}
}
