/*
 * Parses player state: a 4-byte position, playback state, shuffle and repeat bytes, and a volume
 * byte that an optional 16-bit value can replace.
 */
package evnomex;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

class PlaybackStateMessage2 extends Message {
  public PlayerState getState() { return state; }
  @Override
  public int getType() { return 6; }
  
  private PlayerState state;
  
  private void read(ByteBuffer buffer) {
    this.state = new PlayerState();
    this.state.position = buffer.getInt();
    int playbackState = buffer.get();
    // Codes other than 1, 2 and 3 leave the state as PlayerState sets it; repeat codes other than
    // 1 and 2 do likewise.
    if (playbackState == 1)
      this.state.state = PlayerState.PlaybackState.PLAYING;
    else if (playbackState == 2)
      this.state.state = PlayerState.PlaybackState.PAUSED;
    else if (playbackState == 3)
      this.state.state = PlayerState.PlaybackState.STOPPED;
    this.state.shuffle = buffer.get() != 0;
    int repeatMode = buffer.get();
    if (repeatMode == 1)
      this.state.repeatMode = PlayerState.RepeatMode.TRACK;
    else if (repeatMode == 2)
      this.state.repeatMode = PlayerState.RepeatMode.ALL;
    int volume = buffer.get() & 0xFF;
    // A trailing 16-bit value, when present, replaces the byte value.
    if (buffer.hasRemaining()) {
      volume = buffer.getShort() & 0xFFFF;
    }
    this.state.volume = volume;
  }
  
  PlaybackStateMessage2(ByteBuffer buffer) throws ProtocolException {
    try {
      read(buffer);
    }
    catch (BufferUnderflowException ex) {
      this.state = null;
      throw new ProtocolException();
    }
  }
}
