package evnomex;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.pritatec.monkeymote.R;

/**
 * Base of the app's activities (the phone and tablet screen sets and the credits screen).
 */
public class BaseActivity extends AppCompatActivity
{
	private boolean active;

	@Override
	protected void onResume()
	{
		super.onResume();
		active = true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		active = false;
	}

	/**
	 * True between onResume and onPause. Results of background work that arrive after the
	 * activity has left the foreground are ignored.
	 */
	public boolean isActive()
	{
		return active;
	}

	/**
	 * Clears what the previous screen left in the action bar, so the next screen starts from the
	 * app name and no subtitle.
	 */
	public void resetActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.app_name);
			actionBar.setSubtitle(null);
		}
	}
}
