/*
 * Hosts the remote-control screens and drives the connection lifecycle. On resume it either
 * refreshes state from an already connected RemoteController or shows a connecting screen and
 * starts LoginTask on a background thread. Login progress then comes back through callbacks:
 * supplyPassword may block its thread until a password dialog's dismissal notifies connectionLock,
 * and onActiveChanged swaps in the now-playing screen or finishes. A 10-second TimeoutRunnable
 * posted on handler ends a stalled login. Top-level screens go through replaceFragment, which
 * clears the back stack, while onFragmentAdded pushes screens, and the back-stack depth decides
 * between drawer indicator and up arrow.
 */
package com.pritatec.monkeymote;

import android.support.v7.app.AlertDialog;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.ActionBar;

import pkghook.PackageHelper;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import evnomex.AppSettings;
import evnomex.BaseActivity;
import evnomex.BaseFragment;
import evnomex.ConnectingFragment;
import evnomex.EnqueueFragment;
import evnomex.LibraryFragment;
import evnomex.MainFragment;
import evnomex.NowPlayingInfo;
import evnomex.PlayerHost;
import evnomex.PlayerState;
import evnomex.PlaylistFragment;
import evnomex.PlaylistsFragment;
import evnomex.ProtocolBase;
import evnomex.RemoteController;
import evnomex.SettingsFragment;
import evnomex.SleepTimerFragment;
import evnomex.Status;

public class MainActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener,
                                                          NavigationView.OnNavigationItemSelectedListener,
                                                          RemoteController.StatusListener, ProtocolBase.DisconnectListener,
                                                          PlayerHost
{
	private NavigationView navigationView;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * Monitor shared by supplyPassword, which waits on it, and the password dialog's dismiss
	 * listener, which notifies it.
	 */
	private final Object connectionLock = new Object();
	/**
	 * Created while the activity is built, so it posts to the UI thread; it only posts and cancels
	 * the login timeout.
	 */
	private final Handler handler = new Handler();
	/**
	 * A single shared instance, so removeCallbacks cancels exactly the timeout posted earlier.
	 */
	private final TimeoutRunnable timeoutRunnable = new TimeoutRunnable();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.syncState();

		// While a fragment is pushed, the drawer indicator is disabled and the toolbar shows an up
		// arrow; clicking it acts as back.
		drawerToggle.setToolbarNavigationClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		navigationView = (NavigationView) findViewById(R.id.nav_view);
		assert navigationView != null;
		navigationView.setNavigationItemSelectedListener(this);

		// Lets onBackStackChanged switch between the drawer indicator and the up arrow as
		// fragments are pushed and popped.
		getFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		RemoteController controller = RemoteController.getInstance();
		// Added on every resume and removed in onStop, so disconnect callbacks only reach a
		// started activity.
		controller.addDisconnectListener(this);

		if (controller.isConnected())
		{
			// Already connected: refresh status, track info and the menu without logging in again.
			controller.requestStatus();
			controller.requestTrackInfo(-1, -1);

			updateMenuVisibility(controller.getNowPlayingInfo());
		}
		else
		{
			// Executed at once, before the status views are looked up below. The drawer stays
			// locked closed until a successful login unlocks it in onActiveChanged.
			replaceFragment(new ConnectingFragment(), true);
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			Connection connection = ((MonkeyMoteApp) getApplication()).getConnection();
			if (connection != null)
			{
				// Registers this activity for the login and status callbacks handled further down.
				RemoteController.getInstance().setStatusListener(this);

				TextView tvStatus1 = (TextView) findViewById(R.id.tvStatus1);
				TextView tvStatus2 = (TextView) findViewById(R.id.tvStatus2);
				if (tvStatus1 != null && tvStatus2  != null)
				{
					tvStatus1.setText(R.string.connecting);
					tvStatus2.setText(connection.host + ':' + connection.port);
					showConnectionStatus(connection);
				}

				// Connects on a background thread; onConnectResult receives the result on the UI
				// thread.
				new LoginTask(connection).execute();
			}
			else
				finish(); //no connection could be found?

		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Cancels a pending login timeout so it cannot finish a paused activity; when not
		// connected, onResume starts a fresh login.
		handler.removeCallbacks(timeoutRunnable);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		RemoteController controller = RemoteController.getInstance();
		controller.setStatusListener(null);
		controller.removeDisconnectListener(this);
	}

	@Override
	public void onBackStackChanged()
	{
		assert getSupportActionBar() != null;

		// Depth 0 means a top-level screen, which shows the drawer indicator. Any pushed fragment
		// swaps in the home arrow, which the toolbar click listener routes to onBackPressed.
		if (getFragmentManager().getBackStackEntryCount() == 0)
		{
			getSupportActionBar().setHomeButtonEnabled(false);
			drawerToggle.setDrawerIndicatorEnabled(true);
		}
		else
		{
			drawerToggle.setDrawerIndicatorEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	public void onBackPressed()
	{
		FragmentManager fragmentManager = getFragmentManager();
		// Priority: pop a pushed fragment, else close an open drawer, else act on the session.
		// Without an active session the stored connection is cleared and the activity finishes.
		// While logged in, back returns to the now-playing screen rather than leaving, and does
		// nothing if that screen is already shown.
		if (fragmentManager.getBackStackEntryCount() != 0)
			fragmentManager.popBackStack();
		else if (drawerLayout.isDrawerOpen(Gravity.START | GravityCompat.START))
			drawerLayout.closeDrawer(Gravity.START | GravityCompat.START);
		else
		{
			if (!RemoteController.getInstance().isActive())
			{
				((MonkeyMoteApp)getApplication()).setConnection(null);
				RemoteController.getInstance().disconnect(false);
				finish();
			}
			else
			{
				Fragment fragment = fragmentManager.findFragmentById(R.id.fragmentContainer);
				if (!(fragment instanceof MainFragment))
				{
					replaceFragment(new MainFragment(), false);

					navigationView.setCheckedItem(R.id.menuNowPlaying);
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled;

		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			RemoteController remote = RemoteController.getInstance();
			if (remote.isConnected())
			{
				PlayerState state = remote.getPlayerState();
				if (state != null) {
					// Steps down by 6553, about a tenth of the 0–65535 range. For example, volume
					// 3000 gives max(3000 - 6553, 0) = 0, and nothing is sent when the volume is
					// already 0. Returning true while connected keeps the key from its default
					// handling even without a state.
					if (state.volume > 0)
						remote.setVolume((short) Math.max(state.volume - 6553, 0));
				}
				handled = true;
			}
			else
				handled = super.onKeyDown(keyCode, event);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			RemoteController remote = RemoteController.getInstance();
			if (remote.isConnected())
			{
				PlayerState state = remote.getPlayerState();
				if (state != null)
				{
					// Steps up the same way and clamps to 65535: volume 60000 gives min(66553,
					// 65535) = 65535.
					if (state.volume < 65535)
						remote.setVolume((short) Math.min(state.volume + 6553, 65535));
				}
				handled = true;
			}
			else
				handled = super.onKeyDown(keyCode, event);
		}
		else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res;
		switch (item.getItemId())
		{
			// Same home-button handling as the back key: pop, close the drawer, or leave or return
			// to now playing.
			case android.R.id.home:
			{
				onBackPressed();
				res = true;
				break;
			}

			default:
			{
				res = super.onOptionsItemSelected(item);
				break;
			}
		}
		return res;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		// Supplies the default track action passed to every library screen below.
		AppSettings settings = ((MonkeyMoteApp)getApplication()).getSettings();

		switch (item.getItemId())
		{
			case R.id.menuNowPlaying:
			{
				replaceFragment(new MainFragment(), false);
				break;
			}

			case R.id.menuPlaylist:
			{
				replaceFragment(PlaylistFragment.newInstance(-1, null), false);
				break;
			}

			case R.id.menuPlaylists:
			{
				replaceFragment(new PlaylistsFragment(), false);
				break;
			}

			case R.id.menuAlbums:
			{
				// Each library entry opens LibraryFragment in a different mode with the same
				// remaining arguments.
				replaceFragment(LibraryFragment.newInstance(LibraryFragment.LibraryMode.ALBUMS, null,
						null, null, null, null, null,
						settings.getDefaultTrackAction(), -1, true),
						false);
				break;
			}

			case R.id.menuArtists:
			{
				replaceFragment(LibraryFragment.newInstance(LibraryFragment.LibraryMode.ARTISTS, null,
						null, null, null, null, null,
						settings.getDefaultTrackAction(), -1, true),
						false);
				break;
			}

			case R.id.menuGenres:
			{
				replaceFragment(LibraryFragment.newInstance(LibraryFragment.LibraryMode.GENRES, null,
						null,null, null, null, null,
						settings.getDefaultTrackAction(), -1, true),
						false);
				break;
			}

			case R.id.menuComposers:
			{
				replaceFragment(LibraryFragment.newInstance(LibraryFragment.LibraryMode.COMPOSERS, null,
						null, null, null, null, null,
						settings.getDefaultTrackAction(), -1, true),
						false);
				break;
			}

			case R.id.menuFolders:
			{
				replaceFragment(LibraryFragment.newInstance(LibraryFragment.LibraryMode.FOLDERS, null,
						null, null, null, null, null,
						settings.getDefaultTrackAction(), -1, true),
						false);
				break;
			}

			case R.id.menuSearch:
			{
				replaceFragment(LibraryFragment.newInstance(LibraryFragment.LibraryMode.SEARCH, null,
						null, null, null, null, null,
						settings.getDefaultTrackAction(), -1, true),
						false);
				break;
			}

			case R.id.menuSettings:
			{
				// Settings is the only entry that sets the bar title and shows the bar here,
				// before the fragment is swapped in.
				ActionBar actionBarHelper = getSupportActionBar();
				assert actionBarHelper != null;
				actionBarHelper.setTitle(R.string.title_activity_settings);
				actionBarHelper.show();
				replaceFragment(new SettingsFragment(), false);
				break;
			}

			case R.id.menuSleepTimer:
			{
				replaceFragment(new SleepTimerFragment(), false);
				break;
			}

			case R.id.menuDisconnect:
			{
				// The power menu appears only when power options are enabled and the server asked
				// for a password at login; otherwise this disconnects directly.
				if (settings.isPowerOptions() && RemoteController.getInstance().isPasswordRequired())
					showPowerMenu();
				else
				{
					((MonkeyMoteApp) getApplication()).setConnection(null);
					RemoteController.getInstance().disconnect(false);
				}
				break;
			}
		}

		// The drawer closes after any selection, and returning true marks the tapped item as
		// selected.
		drawerLayout.closeDrawer(Gravity.START | GravityCompat.START);

		return true;
	}

	private void showConnectionStatus(Connection connection)
	{
		TextView view = (TextView) navigationView.getHeaderView(0).findViewById(R.id.tvSubtitle);
		String title;
		// For example, an empty name gives "host:port", while the name "Den" gives "Den
		// (host:port)".
		if (connection.name == null || connection.name.length() == 0)
			title = connection.host + ':' + connection.port;
		else
			title = connection.name + " (" + connection.host + ':' + connection.port + ')';
		view.setText(title);
	}

	private void showPowerMenu()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The item order defines the checked positions 0 to 3 that the OK handler reads;
		// Disconnect is preselected.
		builder.setSingleChoiceItems(new String[] { "Disconnect", "Standby", "Shutdown", "Reboot" }, 0, null);
		builder.setNegativeButton("Cancel", null);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				AlertDialog appDialog = (AlertDialog) dialog;

				ListView listView = appDialog.getListView();
				// Position 0, Disconnect, sends no action. Every choice then clears the stored
				// connection and disconnects.
				switch (listView.getCheckedItemPosition())
				{
					case 1:
					{
						RemoteController.getInstance().sendShutdownAction(Status.ShutdownAction.STANDBY);
						break;
					}

					case 2:
					{
						RemoteController.getInstance().sendShutdownAction(Status.ShutdownAction.SHUTDOWN);
						break;
					}

					case 3:
					{
						RemoteController.getInstance().sendShutdownAction(Status.ShutdownAction.REBOOT);
						break;
					}
				}

				((MonkeyMoteApp)getApplication()).setConnection(null);
				RemoteController.getInstance().disconnect(false);
			}
		});

		AlertDialog dlg = builder.create();
		dlg.show();
	}

	public void showPlaylistTracks()
	{
		replaceFragment(PlaylistFragment.newInstance(-1, null), false);
		navigationView.setCheckedItem(R.id.menuPlaylist);
	}

	public void showPlaylists()
	{
		replaceFragment(new PlaylistsFragment(), false);
		navigationView.setCheckedItem(R.id.menuPlaylists);
	}

	public void showFragmentUnchecked()
	{
		// Opens the enqueue screen, then clears every menu check so no drawer entry appears
		// selected.
		replaceFragment(EnqueueFragment.newInstance(-1, true), false);
		Menu menu = navigationView.getMenu();
		int count = menu.size();
		for (int i = 0; i < count; ++i)
			menu.getItem(i).setChecked(false);
	}

	private void onConnectResult(boolean connected)
	{
		// Results are ignored unless isActive() holds.
		if (isActive())
		{
			// A true result only means the connection was made; login is still pending, so the
			// status text changes and the timeout starts.
			if (connected)
			{
				TextView tvStatus1 = (TextView) findViewById(R.id.tvStatus1);
				TextView tvStatus2 = (TextView) findViewById(R.id.tvStatus2);

				if (tvStatus1 != null && tvStatus2  != null)
				{
					tvStatus1.setText(R.string.login);
					tvStatus2.setText("");
				}

				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Login must finish within 10 s, or TimeoutRunnable ends the attempt;
						// onActiveChanged cancels the timeout once login succeeds or fails.
						handler.postDelayed(timeoutRunnable, 10 * 1000); // 10 secs
					}
				});
			}
			else
			{
				// Counts one more failed connection, clears the stored connection and leaves.
				Toast.makeText(MainActivity.this, "Connection attempt failed.", Toast.LENGTH_SHORT).show();
				AppSettings settings = ((MonkeyMoteApp) getApplication()).getSettings();
				settings.setFailedConnections(settings.getFailedConnections() + 1);
				((MonkeyMoteApp) getApplication()).setConnection(null);
				finish();
			}
		}
	}

	/**
	 * Shows the dialog on the UI thread. OK appends the typed text to the given builder before the
	 * dialog is dismissed; Cancel leaves the builder empty.
	 */
	private void promptPassword(final StringBuilder password)
	{
		final Activity activity = this;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The timeout is suspended while the user types and restarts for another 10 s when
				// the dialog closes.
				handler.removeCallbacks(timeoutRunnable);

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				final EditText editText = new EditText(activity);
				editText.setHint("Password");
				editText.setSingleLine();
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

				builder.setTitle("Password required");
				builder.setView(editText);
				builder.setNegativeButton("Cancel", null);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						password.append(editText.getText().toString());
					}
				});

				AlertDialog dlg = builder.create();
				Window window = dlg.getWindow();
				if (window != null)
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

				dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						// Wakes the thread blocked in supplyPassword; this runs whether the dialog was
						// confirmed or cancelled.
						synchronized (connectionLock)
						{
							connectionLock.notify();
						}

						handler.postDelayed(timeoutRunnable, 10 * 1000); // 10 secs
					}
				});

				dlg.show();
			}
		});
	}

	/**
	 * Ends a login that got no answer in time: counts a failure, clears the stored connection,
	 * disconnects and finishes.
	 */
	class TimeoutRunnable implements Runnable
	{
		@Override
		public void run()
		{
			Toast.makeText(MainActivity.this, "Server did not respond.", Toast.LENGTH_SHORT).show();
			AppSettings settings = ((MonkeyMoteApp)getApplication()).getSettings();
			settings.setFailedConnections(settings.getFailedConnections() + 1);
			((MonkeyMoteApp)getApplication()).setConnection(null);
			RemoteController.getInstance().disconnect(false);
			finish();
		}
	}

	/**
	 * Runs RemoteController.connect off the UI thread and hands the boolean result to
	 * onConnectResult.
	 */
	class LoginTask extends AsyncTask<Void, Void, Boolean>
	{
		private final Connection connection;

		LoginTask(Connection connection)
		{
			this.connection = connection;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			return RemoteController.getInstance().connect(connection.host, connection.port);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			onConnectResult(result);
		}
	}

	/**
	 * Sends an MD5 digest of each signing certificate of this package through sendPayload. If MD5
	 * is unavailable, the package lookup fails, or the count is not exactly one, it also sends a
	 * 16-byte array, the length of one digest. For example, two signatures send both digests and
	 * then the error payload.
	 */
	class SignatureHashTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			boolean md5Error = false;
			// Starts true, so a failed package lookup, which skips the assignment below, still
			// reports an error.
			boolean requestError = true;

			try
			{
				@SuppressWarnings("deprecation")
				PackageInfo packageInfo = PackageHelper.getPackageInfo(
						getPackageManager(), getPackageName(), PackageManager.GET_SIGNATURES);

				int count = 0;
				for (Signature signature : packageInfo.signatures)
				{
					byte[] signatureBytes = signature.toByteArray();
					try
					{
						MessageDigest md = MessageDigest.getInstance("MD5");
						md.update(signatureBytes);
						byte[] digest = md.digest();

						RemoteController.getInstance().sendPayload(digest);

						++count;
					}
					catch (NoSuchAlgorithmException e)
					{
						md5Error = true;
						break;
					}
				}
				// exactly one signature is expected
				requestError = count != 1;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// reported below as an error
			}

			if (md5Error || requestError)
			{
				byte[] errorBytes = new byte[16]; //dummy bytes for submitting errors.
				RemoteController.getInstance().sendPayload(errorBytes);
			}

			return null;
		}
	}

	private void updateMenuVisibility(NowPlayingInfo info)
	{
		// Only hides items or retitles them, never shows them again; a null info leaves the menu
		// unchanged.
		if (info != null)
		{
			Menu menu = navigationView.getMenu();

			if (!info.hasLibrary)
				menu.setGroupVisible(R.id.menuGrpLibrary, false);
			else
			{
				if (!info.supportsFolders)
					menu.findItem(R.id.menuFolders).setVisible(false);
				if (!info.supportsSearch)
					menu.findItem(R.id.menuSearch).setVisible(false);
			}
			if (!info.hasPlaylists && !info.hasSavedPlaylists)
				menu.findItem(R.id.menuPlaylists).setVisible(false);

			// The Power title needs server power control, a password-protected login and the
			// power-options setting.
			if (info.powerControl && RemoteController.getInstance().isPasswordRequired() && ((MonkeyMoteApp)getApplication()).getSettings().isPowerOptions())
				menu.findItem(R.id.menuDisconnect).setTitle("Power");

			if (!info.hasSleepTimer)
				menu.findItem(R.id.menuSleepTimer).setVisible(false);
		}
	}

	@Override
	public void supplyPassword(int versionMajor, int versionMinor, boolean passwordRequired, StringBuilder password)
	{
		// Only password requests are answered; other requests leave the builder unchanged.
		if (passwordRequired)
		{
			Connection connection = ((MonkeyMoteApp) getApplication()).getConnection();
			if (connection != null)
			{
				// No stored password: prompt, then block this thread until the dialog's dismissal
				// notifies connectionLock.
				if (connection.password == null || connection.password.isEmpty())
				{
					StringBuilder passwordBuilder = new StringBuilder();
					promptPassword(passwordBuilder);
					synchronized (connectionLock)
					{
						try
						{
							// Must run off the UI thread. Waiting here on the UI thread would keep
							// the dialog's dismiss callback from ever running.
							connectionLock.wait();
						}
						catch (InterruptedException e)
						{
							//ignore
						}
					}

					// Stored on the connection so a later request reuses it without prompting.
					connection.password = passwordBuilder.toString();
				}
				if (!connection.password.isEmpty())
					password.append(connection.password);
				else
				{
					((MonkeyMoteApp)getApplication()).setConnection(null);
					RemoteController.getInstance().disconnect(false);
				}
			}
		}
	}

	@Override
	public void onActiveChanged(final boolean active)
	{
		// The UI work is posted to the UI thread; the code after this block runs at once on the
		// calling thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				handler.removeCallbacks(timeoutRunnable);

				if (active)
				{
					replaceFragment(new MainFragment(), true);
					navigationView.setCheckedItem(R.id.menuNowPlaying);

					drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}
				else
				{
					// A rejected login clears the stored password and connection, so the next
					// attempt does not reuse them.
					Toast.makeText(MainActivity.this, "Login failed, password incorrect?", Toast.LENGTH_SHORT).show();
					MonkeyMoteApp app = (MonkeyMoteApp)getApplication();
					Connection connection = app.getConnection();
					if (connection != null)
					{
						connection.password = null;
						app.setConnection(null);
					}
					finish();
				}
			}
		});


		// A successful login refreshes track and status info, adds one successful connection,
		// resets the failed count to 0 and starts the signature report.
		if (active)
		{
			RemoteController controller = RemoteController.getInstance();
			controller.requestTrackInfo(-1, -1);
			controller.requestStatus();

			AppSettings settings = ((MonkeyMoteApp)getApplication()).getSettings();
			settings.setSuccessfulConnections(settings.getSuccessfulConnections() + 1);
			settings.setFailedConnections(0);

			new SignatureHashTask().execute();
		}
	}

	@Override
	public void onDeviceInfo(final NowPlayingInfo info)
	{
		// Callback may come from another thread, so the menu update is posted to the UI thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				updateMenuVisibility(info);
			}
		});
	}

	@Override
	public void onDisconnected()
	{
		// Posted so that a disconnect reported from any thread finishes the activity on the UI
		// thread.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				finish();
			}
		});
	}

	private void replaceFragment(Fragment fragment, boolean now)
	{
		FragmentManager manager = getFragmentManager();
		// Pops the whole back stack, so top-level screens never stack and back does not return to
		// the previous one. With now set, the commit runs before this method returns.
		manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.fragmentContainer, fragment);
		transaction.commit();

		if (now)
			manager.executePendingTransactions();
	}

	@Override
	public void onFragmentAdded(Fragment fragment)
	{
		// Pushes onto the back stack, so back pops it and onBackStackChanged shows the up arrow.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.replace(R.id.fragmentContainer, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

	public void openDrawer()
	{
		if (!drawerLayout.isDrawerOpen(Gravity.START | GravityCompat.START))
			drawerLayout.openDrawer(Gravity.START | GravityCompat.START);
	}

	@Override
	public void onFragmentResumed(BaseFragment baseFragment)
	{
		// Fragments that manage the bar get it reset, then either shown with their title (or the
		// app name when it is null) or hidden.
		if (baseFragment.isActionBarManaged())
		{
			resetActionBar();

			ActionBar actionBarHelper = getSupportActionBar();
			assert actionBarHelper != null;

			if (baseFragment.isActionBarShown())
			{
				actionBarHelper.show();
				String title = baseFragment.getTitle();
				if (title != null)
					actionBarHelper.setTitle(title);
				else
					actionBarHelper.setTitle(R.string.app_name);
			}
			else
				actionBarHelper.hide();
		}
	}

	@Override
	public void setActionBarTitle(String title)
	{
		ActionBar actionBarHelper = getSupportActionBar();
		assert actionBarHelper != null;
		actionBarHelper.setTitle(title);
	}

	@Override
	public void refreshOptionsMenu()
	{
		//nothing here
	}
}
