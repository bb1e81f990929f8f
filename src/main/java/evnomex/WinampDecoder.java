/*
 * Turns one received message type and its payload buffer into a Message object. decode picks a
 * constructor by type, and each constructor reads its fields from the buffer's position. Type 45
 * is a wrapper: readCompressed inflates its LZ4 block into a new little-endian buffer and feeds
 * the inner type back into decode. Parse errors surface as ProtocolException.
 */
package evnomex;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.jpountz.lz4.LZ4Exception;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

/**
 * Maps a message type id to the class that parses its payload. Ids with no case come back as
 * UnknownMessage2 rather than as an error.
 */
public class WinampDecoder implements MessageDecoder {
  @Override
  public int getType() { return 1910081339; }

  /**
   * One decompressor is created per decoder and reused for every type-45 message.
   */
  private final LZ4FastDecompressor decompressor =
    LZ4Factory.fastestJavaInstance().fastDecompressor();

  /**
   * Payload of type 45: a 4-byte decompressed length, a 4-byte inner type, 2 ignored bytes, then
   * an LZ4 block filling the rest of the buffer.
   */
  private Message readCompressed(ByteBuffer buffer) throws ProtocolException {
    // These 10 header bytes are read before the size check. A shorter payload throws
    // BufferUnderflowException, which decode turns into ProtocolException.
    int decompressedLen = buffer.getInt();
    int messageType = buffer.getInt();
    buffer.getShort();
    // An LZ4 block expands its input by at most a factor of 255.
    if (decompressedLen < 0
        || decompressedLen > (long) buffer.remaining() * 255)
      throw new ProtocolException();

    // The fast decompressor is driven by the output size, so the buffer is allocated to exactly
    // the declared length.
    ByteBuffer decompressedBuffer = ByteBuffer.allocate(decompressedLen);
    try {
      // Reads from the source's position and fills the destination's remaining bytes, which is
      // exactly decompressedLen. Malformed input raises LZ4Exception.
      decompressor.decompress(buffer, decompressedBuffer);
    }
    catch (LZ4Exception ex) { throw new ProtocolException(); }
    ((Buffer) decompressedBuffer).flip();
    // The inner payload is always parsed little-endian, whatever order the outer buffer used.
    decompressedBuffer.order(ByteOrder.LITTLE_ENDIAN);
    // The inner type goes back through decode, so any listed id, including 45 again, can be
    // wrapped.
    return decode(messageType, decompressedBuffer);
  }

  /**
   * Returns a new Message, never null, or throws ProtocolException for a malformed payload.
   */
  @Override
  public Message decode(int messageType, ByteBuffer buffer)
    throws ProtocolException
  {
    Message message;

    // Dispatch on message type.
    switch (messageType) {
      case 1:
        message = new HelloMessage(buffer);
        break;
      case 3:
        message = new FlagMessage2(buffer);
        break;
      case 5:
        message = new SleepTimerMessage(buffer);
        break;
      case 6:
        message = new PlaybackStateMessage2(buffer);
        break;
      case 8:
        message = new ArtworkMessage(buffer);
        break;
      case 9:
        // Types 9 and 31 share one parser; only 31 carries an index, and both report type 31.
        message = new PlaylistMessage(buffer, false);
        break;
      case 11:
        message = new PlayingIndexMessage2(buffer);
        break;
      case 19:
        message = new LibraryMessage(buffer);
        break;
      case 25:
        message = new CollectionMessage(buffer);
        break;
      case 28:
        message = new ConfigMessage(buffer);
        break;
      case 31:
        message = new PlaylistMessage(buffer, true);
        break;
      case 35:
        message = new PlaylistChangedMessage(buffer);
        break;
      case 36:
        message = new LyricsMessage2(buffer);
        break;
      case 38:
        message = new AlbumCoverMessage2(buffer);
        break;
      case 41:
        message = new SavedPlaylistsMessage(buffer);
        break;
      case 43:
        message = new ControlMessage(buffer);
        break;
      case 45:
        // The try also covers the recursive decode of the inner message, so an underflow in any
        // wrapped parser becomes ProtocolException too.
        try {
          message = readCompressed(buffer);
        } catch (BufferUnderflowException ex) {
          throw new ProtocolException();
        }
        break;
      case 47:
        message = new NameMessage2(buffer);
        break;
      case 48:
        message = new EqualizerMessage(buffer);
        break;
      case 49:
        message = new EqualizerPresetsMessage(buffer);
        break;
      case 50:
        message = new TrackListMessage(buffer);
        break;
      case 51:
        // The parsed Track reaches WinampListener.onTrack through WinampDispatcher.
        message = new TrackInfoMessage2(buffer);
        break;
      // No payload is read for an unknown id, so its bytes are left in the buffer.
      default:
        message = new UnknownMessage2(messageType); break;
    }

    return message;
  }
}
