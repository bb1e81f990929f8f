/*
 * Tracks which of the app's activities is in the foreground. When the whole app leaves the
 * foreground, it schedules a delayed disconnect on the main thread. onStart of any activity
 * records that activity and cancels a pending disconnect. onStop posts the disconnect only if the
 * stopping activity is still the recorded one. The delay comes from AppSettings.
 */
package evnomex;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.pritatec.monkeymote.MonkeyMoteApp;
import com.pritatec.monkeymote.R;

/**
 * Base of the app's activities (the phone and tablet screen sets and the credits screen).
 */
public class BaseActivity extends AppCompatActivity
{
	private boolean active;

	/**
	 * The app's screen started last, cleared when it stops. A screen that opens another is stopped
	 * after the other has started, so only going to the background leaves this null.
	 */
	private static BaseActivity started;
	/**
	 * Bound to the main looper, so the disconnect runs on the UI thread that also calls onStart,
	 * and removeCallbacks there can cancel it before it runs.
	 */
	private static final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Closes the connection as the Disconnect item does but keeps the stored Connection, so the
	 * screens connect and log in again in onResume when the app comes back.
	 */
	private static final Runnable backgroundDisconnect = new Runnable()
	{
		@Override
		public void run()
		{
			RemoteController.getInstance().disconnect(false);
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();
		started = this;
		// Coming back within the delay cancels the pending disconnect, so a quick switch away and
		// back keeps the connection open.
		handler.removeCallbacks(backgroundDisconnect);
	}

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

	@Override
	protected void onStop()
	{
		super.onStop();
		// For example, when A starts B, B's onStart sets started to B first, so A's onStop finds
		// started != A and posts nothing.
		if (started == this)
		{
			started = null;
			handler.postDelayed(backgroundDisconnect, ((MonkeyMoteApp) getApplication()).getSettings().getBackgroundDisconnectDelay());
		}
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
		// getSupportActionBar returns null when the theme has no action bar, so such screens skip
		// the reset.
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.app_name);
			actionBar.setSubtitle(null);
		}
	}
}
