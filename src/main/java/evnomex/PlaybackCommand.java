package evnomex;

/**
 * Each constant needs its own case in FoobarWriter.sendPlaybackCommand; otherwise nothing is
 * sent.
 */
public enum PlaybackCommand {
	PLAY,
	PAUSE,
	STOP,
	PREV,
	NEXT,
	RANDOM
}
