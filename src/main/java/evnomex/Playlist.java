/*
 * A named playlist with its tracks, expanded and current flags.
 */
package evnomex;

import java.util.ArrayList;

public class Playlist {
	
	/**
	 * -1 if unknown
	 */
	public int index = -1;
	
	public ArrayList<Track> tracks;
	public String name;
	public boolean expanded, current;
	
}
