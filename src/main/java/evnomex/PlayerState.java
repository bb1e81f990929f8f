package evnomex;

/**
 * currentIndex is a short, so indices above 32767 do not fit. state starts as UNDEFINED.
 */
public class PlayerState {
	public int position;
	public int duration;
	public PlaybackState state = PlaybackState.UNDEFINED;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public boolean muted;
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
	public short currentIndex = -1;
	
}
