package evnomex;

/**
 * playbackOrder is a short, so indices above 32767 do not fit. state starts as UNDEFINED.
 */
public class PlayerState {
	public int position;
	public int volume;
	public PlaybackState state = PlaybackState.UNDEFINED;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public boolean stopAfterCurrent;
	public boolean shuffle;
	
	public enum PlaybackState {
		PLAYING,
		PAUSED,
		STOPPED,
		UNDEFINED
	}
	
	public enum RepeatMode {
		OFF,
		TRACK,
		ALL
	}
	
	/**
	 * -1 if unknown
	 */
	public short playbackOrder = -1;
	
}
