/*
 * Supplies the defaults a hosting activity reads from each screen to set up its action bar: no
 * title, not searchable, not managed and shown. A screen overrides only the answers that differ.
 */
package evnomex;

import android.app.Fragment;

/**
 * Base of the app's screens. Each screen reports itself to the hosting PlayerHost in onResume;
 * the host then reads these to set up its action bar.
 */
public class BaseFragment extends Fragment
{
	/**
	 * The action bar title; null shows the app name.
	 */
	public String getTitle()
	{
		// Returning null leaves the choice of the app-name fallback to the host.
		return null;
	}

	/**
	 * True while the screen has a list to filter (the playlist and library screens, once loaded),
	 * so the tablet shows its search button.
	 */
	public boolean isSearchable()
	{
		return false;
	}

	/**
	 * True for the top-level screens, which set up the phone's action bar when they resume. The
	 * pages inside the now-playing pager (equalizer, details, lyrics) keep the default and leave it
	 * as the now-playing screen set it.
	 */
	public boolean isActionBarManaged()
	{
		return false;
	}

	/**
	 * False hides the action bar, as the now-playing screen does.
	 */
	public boolean isActionBarShown()
	{
		return true;
	}
}
