/*
 * Parses an artwork payload: a 4-byte length, a 16-byte token, then image bytes decoded into a
 * bitmap. A short buffer or an image that will not decode becomes ProtocolException.
 */
package evnomex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class ArtworkMessage extends Message {
  @Override
  public int getType() { return 8; }
  
  private Bitmap bitmap;
  private byte[] token;
  
  public Bitmap getBitmap() { return bitmap; }
  byte[] getToken() { return token; }
  
  private boolean read(ByteBuffer buffer) {
    int length = buffer.getInt();
    this.token = new byte[16];
    buffer.get(this.token);
    // The length is checked only after the token is read, so it bounds the bytes left for the
    // image.
    if (buffer.remaining() < length)
      throw new BufferUnderflowException();
    bitmap = BitmapFactory.decodeStream(new BufferInputStream(buffer));
    return bitmap != null;
  }
  
  ArtworkMessage(ByteBuffer buffer) throws ProtocolException {
    try {
      if (!read(buffer)) // Image could not be decoded.
        throw new ProtocolException();
    }
    catch (BufferUnderflowException ex) {
      this.bitmap = null;
      this.token = null;
      throw new ProtocolException();
    }
  }
}
