package evnomex;

/**
 * This is a plain holder; every field defaults to zero, false or null until it is assigned.
 */
public class TrackInfo {
	
    public String title;
    public int trackNumber;
    public int duration;
	public boolean favorite;
	public boolean hidden;
	
}
