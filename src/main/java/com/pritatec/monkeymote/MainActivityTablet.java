/*
 * Drives the tablet main screen of a remote-control client: header buttons, volume, rating and
 * cover art are bound to the shared RemoteController, whose callbacks arrive here and are moved
 * onto the UI thread before touching views. onResume either paints the cached player state and
 * asks for fresh data, or shows a connecting screen and starts ConnectTask. After a successful
 * connect, a 10-second ConnectionTimeoutTask is armed. onActiveChanged cancels it and either opens
 * the startup view or ends the session. A password request blocks the caller's thread on a shared
 * monitor until the dialog closes. Content fragments are swapped either as a new root through
 * replaceFragment or pushed onto the back stack through onFragmentAdded.
 */
package com.pritatec.monkeymote;

import android.support.v7.app.AlertDialog;

import pkghook.PackageHelper;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import evnomex.NowPlayingInfo;
import evnomex.RemoteController;
import evnomex.ProtocolBase;
import evnomex.Status;
import evnomex.PlaybackCommand;
import evnomex.PlayerState;
import evnomex.Track;
import evnomex.BaseActivity;
import evnomex.BaseFragment;
import evnomex.LibraryFragment;
import evnomex.PlayerHost;
import evnomex.SeekBarController;
import evnomex.AppSettings;
import evnomex.EqualizerDialogFragment;
import evnomex.LyricsFragment;
import evnomex.PlayerControls;
import evnomex.DrawerMenuController;
import evnomex.PlaylistFragment;
import evnomex.PlaylistsFragment;
import evnomex.ConnectingFragment;
import evnomex.SleepTimerDialogFragment;

/**
 * One object serves as the listener for every view, seek bar, text field, popup menu and remote
 * callback. onClick and onLongClick therefore tell their sources apart by view id, and the seek
 * bar callbacks tell theirs apart by seek bar id.
 */
public class MainActivityTablet extends BaseActivity implements FragmentManager.OnBackStackChangedListener,
        PopupMenu.OnMenuItemClickListener, TextWatcher, View.OnClickListener, View.OnLongClickListener,
        RatingBar.OnRatingBarChangeListener, SeekBar.OnSeekBarChangeListener, RemoteController.StatusListener,
        RemoteController.BitmapListener, RemoteController.TrackListener, RemoteController.SleepTimerListener,
        RemoteController.InfoListener, ProtocolBase.DisconnectListener, PlayerHost,
        DrawerMenuController.Listener
{
    private TextView titleText;
    private ImageButton backButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private ImageButton playButton;
    private SeekBar volumeSeekBar;
    private ImageView coverImage;
    private RatingBar ratingBar;
    private TextView artistText;
    private TextView trackTitleText;
    private ImageButton menuButton;
    private ImageButton searchButton;
    private ViewSwitcher viewSwitcher;
    private ImageButton searchClearButton;
    private EditText searchEditText;
    private RelativeLayout actionBarLayout;
    private ImageButton equalizerButton;
    private ImageButton sleepTimerButton;

    private View actionBarShadow;

    /**
     * Moves the position bar and the two time labels. It is registered in onResume and
     * unregistered in onPause, so it only runs while the screen is in the foreground.
     */
    private SeekBarController positionUpdater;

    /**
     * Built while the activity is constructed, so it posts to the main looper and timeoutTask runs
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * A single instance is reused, so each removeCallbacks(timeoutTask) cancels whatever run is
     * pending, wherever it was posted from.
     */
    private final ConnectionTimeoutTask timeoutTask = new ConnectionTimeoutTask();
    /**
     * Monitor used to hand control from the password dialog, on the UI thread, back to the thread
     * blocked in supplyPassword.
     */
    private final Object lock = new Object();

    private DrawerMenuController sideMenu;
    /**
     * Stays null until invalidateOptionsMenu builds it for a BaseFragment. Until then, the menu
     * button does nothing.
     */
    private PopupMenu menuPopup;

    /**
     * True between showSearch and hideSearch. Both methods call viewSwitcher.showNext, which
     * alternates between the two children, so they must be called in turn or the header shows the
     * wrong child.
     */
    private boolean isSearching;
    /**
     * Hash of the cover that is on screen now. pendingCoverHash holds the hash that has been
     * requested but not yet received. requestCover asks again only when a track's hash matches
     * neither.
     */
    private byte[] currentCoverHash;
    private byte[] pendingCoverHash;
    /**
     * Set while the volume bar is being moved by code or by a drag. onProgressChanged then sends a
     * volume only if the change came from the user.
     */
    private boolean suppressVolumeEvents;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_tablet);

        FragmentManager fragmentManager = getFragmentManager();
        // Lets onBackStackChanged show the back button whenever a pushed fragment is on the stack.
        fragmentManager.addOnBackStackChangedListener(this);

        titleText = (TextView)findViewById(R.id.tvTitle);
        backButton = (ImageButton)findViewById(R.id.btnBack);
        playButton = (ImageButton)findViewById(R.id.btnPlay);
        shuffleButton = (ImageButton)findViewById(R.id.btnShuffle);
        repeatButton = (ImageButton)findViewById(R.id.btnRepeat);
        ImageButton disconnectButton = (ImageButton)findViewById(R.id.btnDisconnect);
        volumeSeekBar = (SeekBar)findViewById(R.id.sbVolume);
        coverImage = (ImageView)findViewById(R.id.ivCover);
        volumeSeekBar.setOnSeekBarChangeListener(this);
        ratingBar = (RatingBar)findViewById(R.id.rbRating);
        ImageButton prevButton = (ImageButton)findViewById(R.id.btnPrev);
        ImageButton nextButton = (ImageButton)findViewById(R.id.btnNext);
        trackTitleText = (TextView)findViewById(R.id.tvTitle1);
        artistText = (TextView)findViewById(R.id.tvTitle2);
        menuButton = (ImageButton)findViewById(R.id.btnMenu);
        searchButton = (ImageButton)findViewById(R.id.btnSearch);
        viewSwitcher = (ViewSwitcher)findViewById(R.id.viewSwitcher);
        searchEditText = (EditText)findViewById(R.id.edtSearch);
        searchClearButton = (ImageButton)findViewById(R.id.btnSearchClear);
        actionBarLayout = (RelativeLayout)findViewById(R.id.lActionBar);
        ImageButton settingsButton = (ImageButton)findViewById(R.id.btnSettings);
        equalizerButton = (ImageButton)findViewById(R.id.btnEqualizer);
        sleepTimerButton = (ImageButton)findViewById(R.id.btnSleepTimer);

        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        disconnectButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playButton.setOnLongClickListener(this);
        menuButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        ratingBar.setOnRatingBarChangeListener(this);
        searchEditText.addTextChangedListener(this);
        searchClearButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        equalizerButton.setOnClickListener(this);
        sleepTimerButton.setOnClickListener(this);

        AppSettings queueSource = ((MonkeyMoteApp)getApplication()).getSettings();
        // When ratings are turned off in the settings, the bar still shows the track rating but
        // can't be changed. That means onRatingChanged never sees user input.
        if (!queueSource.isRatings())
            ratingBar.setEnabled(false);

        SeekBar positionSeekBar = (SeekBar)findViewById(R.id.sbPosition);
        TextView elapsedTimeText = (TextView)findViewById(R.id.tvTime1);
        TextView remainingTimeText = (TextView)findViewById(R.id.tvTime2);

        positionUpdater = new SeekBarController(positionSeekBar, elapsedTimeText, remainingTimeText, this);

        // A TextView only runs its marquee scrolling while selected, so both track lines are
        // selected once here.
        trackTitleText.setSelected(true);
        artistText.setSelected(true);

        ListView menuList = (ListView)findViewById(R.id.lvMenu);
        sideMenu = new DrawerMenuController(menuList, this);
        sideMenu.setListener(this);

        actionBarShadow = findViewById(R.id.vActionBarShadow);

        // From Lollipop on, all three shadow views are hidden here. onFragmentResumed toggles
        // actionBarShadow only below Lollipop, so on newer systems it stays hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View headerShadow = findViewById(R.id.vHeaderShadow);
            View menuShadow = findViewById(R.id.vMenuShadow);

            headerShadow.setVisibility(View.GONE);
            menuShadow.setVisibility(View.GONE);
            actionBarShadow.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume()
    {
        super.onResume();

        // The disconnect listener is removed in onStop, but the other four are removed in onPause.
        // A disconnect while the activity is paused but not yet stopped still closes it.
        RemoteController playerManager = RemoteController.getInstance();
        playerManager.addDisconnectListener(this);
        playerManager.addInfoListener(this);
        playerManager.addTrackListener(this);
        playerManager.addBitmapListener(this);
        playerManager.addSleepTimerListener(this);

        if (playerManager.isConnected()) {
            Track trackDetails = playerManager.getCurrentTrack();

            // Paints the cached track and state first so the screen is filled before the fresh
            // replies requested below come in.
            if (trackDetails != null) {
                updateTrackInfo(trackDetails);
                requestCover(trackDetails);
            }

            PlayerState trackInfo = playerManager.getPlayerState();

            if (trackInfo != null)
                updatePlaybackState(trackInfo);

            playerManager.requestStatus();
            playerManager.requestStatus();
            playerManager.requestTrackInfo(-1, -1);
            playerManager.requestTimer();
        } else {
            ConnectingFragment fragment = new ConnectingFragment();

            // Immediate mode runs the transaction now, so the connecting fragment's status views
            // may already be found by the lookups below. The null check covers the case where they
            // are not.
            replaceFragment(fragment, true);

            Connection connection = ((MonkeyMoteApp)getApplication()).getConnection();

            // Without a stored connection there is nothing to connect to, so the activity closes.
            if (connection != null) {
                playerManager = RemoteController.getInstance();
                // The status listener is set only on this connecting path, and onStop clears it
                // again.
                playerManager.setStatusListener((RemoteController.StatusListener)this);

                TextView tvStatus1 = (TextView)findViewById(R.id.tvStatus1);
                TextView tvStatus2 = (TextView)findViewById(R.id.tvStatus2);

                if (tvStatus1 != null && tvStatus2 != null) {
                    tvStatus1.setText(R.string.connecting);
                    tvStatus2.setText(connection.host + ":" + connection.port);
                }

                ConnectTask connectTask = new ConnectTask(connection);
                connectTask.execute();
            } else {
                finish();
            }
        }

        // The null check lets onResume run even if onCreate has not built the updater.
        if (positionUpdater != null)
            positionUpdater.register();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onPause()
    {
        super.onPause();

        // Stops a pending "Server did not respond" timeout from firing while the screen is paused.
        handler.removeCallbacks(timeoutTask);

        RemoteController playerManager = RemoteController.getInstance();
        playerManager.removeInfoListener(this);
        playerManager.removeTrackListener(this);
        playerManager.removeBitmapListener(this);
        playerManager.removeSleepTimerListener(this);

        // Clearing both hashes makes requestCover ask for the cover again after a resume, even
        // when the track has not changed.
        currentCoverHash = null;
        pendingCoverHash = null;

        if (positionUpdater != null)
            positionUpdater.unregister();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onStop()
    {
        super.onStop();

        RemoteController playerManager = RemoteController.getInstance();
        // Clearing the status listener here pairs with setting it in onResume's connecting path.
        playerManager.setStatusListener((RemoteController.StatusListener)null);
        playerManager.removeDisconnectListener(this);
    }

    @Override
    public void onBackPressed()
    {
        // Back is handled in a fixed order. An open search closes first. Then a pushed fragment is
        // popped. Then, if the session is not active yet, the connection is dropped and the
        // activity finishes. Otherwise the view returns to the current playlist.
        if (isSearching) {
            hideSearch(true);
        } else {
            FragmentManager fragmentManager = getFragmentManager();

            if (fragmentManager.getBackStackEntryCount() != 0) {
                fragmentManager.popBackStack();
            } else if (!RemoteController.getInstance().isActive()) {
                ((MonkeyMoteApp)getApplication()).setConnection(null);
                //noinspection ConstantConditions
                RemoteController.getInstance().disconnect(false);

                finish();
            } else {
                // With an active session and an empty stack, back never leaves the screen. If the
                // current playlist (id -1) is already shown, the press does nothing. From any
                // other root view, the press opens that playlist and selects it in the side menu.
                Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
                boolean notCurrent = true;

                if (fragment instanceof PlaylistFragment) {
                    PlaylistFragment playlistFragment = (PlaylistFragment)fragment;

                    notCurrent = playlistFragment.getPlaylistId() != -1;
                }

                if (notCurrent) {
                    PlaylistFragment playlistFragment = PlaylistFragment.newInstance(-1, null);

                    replaceFragment(playlistFragment, false);
                    sideMenu.selectById(R.id.menuPlaylist);
                }
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = true;
        RemoteController playerManager;

        // The volume keys step the remote volume by 0x1999 (6553) within 0 to 0xffff, but only
        // while connected. Otherwise the key goes to the default handling, so the device's own
        // volume changes.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            playerManager = RemoteController.getInstance();

            if (playerManager.isConnected()) {
                PlayerState state = playerManager.getPlayerState();

                // Example: a volume of 3000 gives max(3000 - 6553, 0) = 0.
                if (state != null && state.volume > 0)
                    playerManager.setVolume((short)Math.max(state.volume - 0x1999, 0));
            } else
                handled = super.onKeyDown(keyCode, event);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            playerManager = RemoteController.getInstance();

            if (playerManager.isConnected()) {
                PlayerState state = playerManager.getPlayerState();

                // Example: a volume of 60000 gives min(60000 + 6553, 65535) = 65535. The short
                // cast keeps the low 16 bits, so 65535 is passed as -1.
                if (state != null && state.volume < 0xffff)
                    playerManager.setVolume((short)Math.min(state.volume + 0x1999, 0xffff));
            } else
                handled = super.onKeyDown(keyCode, event);
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public void onDisconnected()
    {
        // finish is posted to the UI thread, whatever thread delivered the disconnect.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        });
    }

    /**
     * Supplies the password only when one is required. When none is stored, it blocks the calling
     * thread until the dialog is dismissed. It must therefore never run on the UI thread, because
     * the dialog is shown there and the wait would never end.
     */
    @Override
    public void supplyPassword(int versionMajor, int versionMinor, boolean passwordRequired, final StringBuilder password)
    {
        // When no password is required, the builder is left empty.
        if (passwordRequired) {
            Connection connection = ((MonkeyMoteApp)getApplication()).getConnection();

            if (connection != null) {
                // A stored, non-empty password is used without asking. The dialog only appears
                // when none is stored.
                if (connection.password == null || connection.password.isEmpty()) {
                    StringBuilder newBuilder = new StringBuilder();

                    showPasswordDialog(newBuilder);

                    // Block until the password dialog has been dismissed
                    synchronized (lock) {
                        try {
                            // An interrupt also ends the wait. The method then goes on with
                            // whatever the dialog had appended by that time.
                            lock.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }

                    // Storing the typed text means later logins on the same connection object
                    // reuse it without asking again.
                    connection.password = newBuilder.toString();
                }

                // An empty result, for example after Cancel on the dialog, drops the connection
                // and disconnects instead of sending an empty password.
                if (!connection.password.isEmpty()) {
                    password.append(connection.password);
                } else {
                    ((MonkeyMoteApp)getApplication()).setConnection(null);
                    //noinspection ConstantConditions
                    RemoteController.getInstance().disconnect(false);
                }
            }
        }
    }

    private void showDisconnectDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The position in this array chooses the action in the OK handler. Position 0 has no case
        // of its own and falls to default.
        String[] choices = new String[] { "Disconnect", "Standby", "Shutdown", "Reboot" };

        // Null listener: picking an item only moves the check mark. The choice is read from the
        // list when OK is pressed.
        builder.setSingleChoiceItems(choices, 0, null);
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog choiceDialog = (AlertDialog)dialog;
                ListView list = choiceDialog.getListView();

                //noinspection ConstantConditions
                switch (list.getCheckedItemPosition()) {
                    case 1:
                        RemoteController.getInstance().sendShutdownAction(Status.ShutdownAction.STANDBY);
                        break;

                    case 2:
                        RemoteController.getInstance().sendShutdownAction(Status.ShutdownAction.SHUTDOWN);
                        break;

                    case 3:
                        RemoteController.getInstance().sendShutdownAction(Status.ShutdownAction.REBOOT);
                        break;

                    default:
                        break;
                }

                ((MonkeyMoteApp)getApplication()).setConnection(null);
                //noinspection ConstantConditions
                RemoteController.getInstance().disconnect(false);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds and shows the password prompt on the UI thread. Dismissal wakes the thread waiting in
     * supplyPassword.
     */
    private void showPasswordDialog(final StringBuilder builder)
    {
        final MainActivityTablet activity = this;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The login timeout is stopped while the user types, so a slow entry does not end
                // the connection.
                handler.removeCallbacks(timeoutTask);

                AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                final EditText passwordEdit = new EditText(activity);

                passwordEdit.setHint("Password");
                passwordEdit.setSingleLine();
                passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                builder2.setTitle("Password required");
                builder2.setView(passwordEdit);
                builder2.setNegativeButton("Cancel", null);
                // Cancel has no listener, so the caller's builder stays empty. supplyPassword
                // treats that as a refusal and disconnects.
                builder2.setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which) {
                        // Appends to the caller's builder, the one supplyPassword reads after it
                        // wakes.
                        builder.append(passwordEdit.getText().toString());
                    }
                });

                AlertDialog alert = builder2.create();
                Window window = alert.getWindow();

                if (window != null)
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                // Dismissal happens for OK, for Cancel and for a tap outside. In each case the
                // waiting thread is woken. On OK, the click handler runs before the dialog is
                // dismissed, so the text is already appended by then.
                alert.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog) {
                        synchronized (lock) {
                            lock.notify();
                        }

                        // Once the password is given, the 10-second login timeout starts again and
                        // runs until onActiveChanged cancels it.
                        handler.postDelayed(timeoutTask, 10000);
                    }
                });

                alert.show();
            }
        });
    }

    @Override
    public void onActiveChanged(final boolean active)
    {
        // The view work runs on the UI thread. The requests and counters below the runnable run
        // right away on the calling thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                handler.removeCallbacks(timeoutTask);

                if (active) {
                    AppSettings qs = ((MonkeyMoteApp)getApplication()).getSettings();

                    // The startup view from the settings decides the first root fragment and the
                    // side menu entry that is selected. Any value not listed leaves the connecting
                    // fragment on screen.
                    switch (qs.getStartupView()) {
                        case NOW_PLAYING: {
                            PlaylistFragment playlistFragment = PlaylistFragment.newInstance(-1, null);

                            replaceFragment(playlistFragment, false);
                            sideMenu.selectById(R.id.menuPlaylist);
                            break;
                        }

                        case PLAYLISTS: {
                            PlaylistsFragment playlistsFragment = new PlaylistsFragment();

                            replaceFragment(playlistsFragment, false);
                            sideMenu.selectById(R.id.menuPlaylists);
                            break;
                        }

                        case FOLDERS: {
                            LibraryFragment libraryFragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.FOLDERS,
                                    null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                            replaceFragment(libraryFragment, false);
                            sideMenu.selectById(R.id.menuFolders);
                            break;
                        }

                        case ARTISTS: {
                            LibraryFragment libraryFragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.ARTISTS,
                                    null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                            replaceFragment(libraryFragment, false);
                            sideMenu.selectById(R.id.menuArtists);
                            break;
                        }

                        case ALBUMS: {
                            LibraryFragment libraryFragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.ALBUMS,
                                    null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                            replaceFragment(libraryFragment, false);
                            sideMenu.selectById(R.id.menuAlbums);
                            break;
                        }

                        case GENRES: {
                            LibraryFragment libraryFragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.GENRES,
                                    null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                            replaceFragment(libraryFragment, false);
                            sideMenu.selectById(R.id.menuGenres);
                            break;
                        }

                        case COMPOSERS: {
                            LibraryFragment libraryFragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.COMPOSERS,
                                    null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                            replaceFragment(libraryFragment, false);
                            sideMenu.selectById(R.id.menuComposers);
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    // A login that is not active is treated as a wrong password. The stored
                    // password is cleared so the next attempt asks for it again. Then the
                    // connection is dropped and the screen closes.
                    Toast.makeText(MainActivityTablet.this, "Login failed, password incorrect?", Toast.LENGTH_SHORT)
                            .show();

                    MonkeyMoteApp application = ((MonkeyMoteApp)getApplication());

                    application.getConnection().password = null;
                    application.setConnection(null);
                    finish();
                }
            }
        });

        // After a successful login, fresh track, status and timer data are requested. The success
        // counter goes up and the failure counter is reset. Example: after 4 successes and 2
        // failures, the counters become 5 and 0. The signature report then runs in the background.
        if (active) {
            RemoteController playerManager = RemoteController.getInstance();
            playerManager.requestTrackInfo(-1, -1);
            playerManager.requestStatus();
            playerManager.requestTimer();

            AppSettings qs = ((MonkeyMoteApp)getApplication()).getSettings();

            qs.setSuccessfulConnections(qs.getSuccessfulConnections() + 1);
            qs.setFailedConnections(0);

            SignatureHashTask hashTask = new SignatureHashTask();
            hashTask.execute();
        }
    }

    private void applyFeatureFlags(final NowPlayingInfo playerStatus)
    {
        // Controls are only ever hidden here. Once the server reports no equalizer or no sleep
        // timer, the button stays hidden for the life of this activity.
        sideMenu.applyState(playerStatus);

        if (!playerStatus.equalizerAvailable)
            equalizerButton.setVisibility(View.GONE);

        if (!playerStatus.hasSleepTimer)
            sleepTimerButton.setVisibility(View.GONE);
    }

    @Override
    public void onDeviceInfo(final NowPlayingInfo playerStatus)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                applyFeatureFlags(playerStatus);
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onBitmap(final Bitmap bitmap, final byte[] hash)
    {
        // A bitmap is shown only if its hash equals the current track's cover hash. Arrays.equals
        // also treats two null arrays as equal. A cover that arrives after the track has already
        // changed is discarded.
        if (bitmap != null) {
            Track trackDetails = RemoteController.getInstance().getCurrentTrack();

            if (trackDetails != null && Arrays.equals(hash, trackDetails.coverHash)) {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        coverImage.setImageBitmap(bitmap);
                        // Recording the shown hash and clearing the pending one stops requestCover
                        // from asking for this cover again.
                        currentCoverHash = hash;
                        pendingCoverHash = null;
                    }
                });
            }
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onTrackChanged(final Track details) {
        // Only tracks flagged complete refresh the cover and the text.
        if (details.complete) {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    requestCover(details);
                    updateTrackInfo(details);
                }
            });
        }
    }

    @Override
    public void onPlayerInfo(final PlayerState playbackStatus)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                updatePlaybackState(playbackStatus);
            }
        });
    }

    @Override
    public void onSleepTimer(final boolean enabled, Status.SleepTimerMode mode, Status.SleepTimerAction state, int time)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                // Only the enabled flag is used here. The mode, action and time are ignored by
                // this screen. The accent tint marks a running timer, and a null filter removes
                // it.
                if (enabled)
                    sleepTimerButton.setColorFilter(getResources().getColor(R.color.colorAccent));
                else
                    sleepTimerButton.setColorFilter(null);
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onRatingChanged(RatingBar rating, float val, boolean fromUser)
    {
        // The fromUser check keeps rating updates that come from updateTrackInfo from being sent
        // back to the server. The float is cut to a byte, so a rating of 3.5 is sent as 3.
        if (fromUser)
            RemoteController.getInstance().rateCurrentTrack((byte)val);
    }

    private void updateTrackInfo(Track details) {
        // First line: "Artist - Title" when both are present, the artist alone, the title alone,
        // or "?" when neither is present. Example: artist "A" with an empty title gives "A".
        StringBuilder trackText = new StringBuilder();

        if (details.artist != null && !details.artist.isEmpty()) {
            trackText.append(details.artist);

            if (details.title != null && !details.title.isEmpty())
                trackText.append(" - ").append(details.title);
        } else if (details.title != null && !details.title.isEmpty()) {
            trackText.append(details.title);
        } else {
            trackText.append("?");
        }

        trackTitleText.setText(trackText.toString());

        // This local builder hides the artistText field, so the field is reached through
        // this.artistText below. Second line: "Album (Year)" when the year is not 0, the album
        // alone, the path when there is no album, or empty.
        StringBuilder artistText = new StringBuilder();

        if (details.album != null && !details.album.isEmpty()) {
            artistText.append(details.album);

            if (details.year != 0)
                artistText.append(" (").append(details.year).append(")");
        } else if (details.path != null && !details.path.isEmpty()) {
            artistText.append(details.path);
        }

        this.artistText.setText(artistText.toString());
        ratingBar.setRating(details.rating);
    }

    private void updatePlaybackState(PlayerState trackInfo) {
        // Raising the flag around setProgress makes onProgressChanged see a change that is not
        // from the user while suppressed, so the server's own volume is not sent back to it.
        suppressVolumeEvents = true;
        volumeSeekBar.setProgress(trackInfo.volume);
        suppressVolumeEvents = false;

        // The button shows the action a tap will take, so a playing state shows the pause icon.
        if (trackInfo.state == PlayerState.PlaybackState.PLAYING)
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button));
        else
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button));

        PlayerControls.updateRepeatIcons(trackInfo, shuffleButton, repeatButton);
    }

    @SuppressWarnings("ConstantConditions")
    private void requestCover(Track details) {
        // Asks only when the new hash is neither on screen nor already in flight. Example: the
        // same track reported twice while its cover is loading matches pendingCoverHash, so no
        // second request goes out.
        if (!Arrays.equals(currentCoverHash, details.coverHash) && !Arrays.equals(pendingCoverHash, details.coverHash)) {
            RemoteController playerManager = RemoteController.getInstance();
            // The cover is asked for at the view's current width, cast to short. Lyrics are
            // requested together with each new cover.
            playerManager.requestCover(-1, -1, (short)coverImage.getWidth());
            playerManager.requestLyrics();
            pendingCoverHash = details.coverHash;
            // The placeholder is shown until onBitmap delivers a bitmap whose hash matches.
            coverImage.setImageResource(R.drawable.no_cover_large_white);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // The clear button appears only while there is text. Each change is passed as a query to
        // the current fragment if that fragment accepts search queries.
        searchClearButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);

        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);

        if (fragment instanceof SearchView.OnQueryTextListener)
            ((SearchView.OnQueryTextListener)fragment).onQueryTextChange(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    @Override
    public void onMenuItemSelected(int menuId)
    {
        // Each entry replaces the root fragment and clears the back stack. The library entries
        // differ only in LibraryMode. The settings are read for every entry, even for those that
        // don't use them.
        AppSettings qs = ((MonkeyMoteApp)getApplication()).getSettings();

        switch (menuId) {
            case R.id.menuPlaylist: {
                PlaylistFragment fragment = PlaylistFragment.newInstance(-1, null);

                replaceFragment(fragment, false);
                break;
            }

            case R.id.menuLyrics: {
                LyricsFragment fragment = new LyricsFragment();

                replaceFragment(fragment, false);
                break;
            }

            case R.id.menuPlaylists: {
                PlaylistsFragment fragment = new PlaylistsFragment();

                replaceFragment(fragment, false);
                break;
            }

            case R.id.menuAlbums: {
                LibraryFragment fragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.ALBUMS,
                        null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                replaceFragment(fragment, false);
                break;
            }

            case R.id.menuArtists: {
                LibraryFragment fragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.ARTISTS,
                        null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                replaceFragment(fragment, false);
                break;
            }

            case R.id.menuGenres: {
                LibraryFragment fragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.GENRES,
                        null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                replaceFragment(fragment, false);
                break;
            }

            case R.id.menuComposers: {
                LibraryFragment fragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.COMPOSERS,
                        null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                replaceFragment(fragment, false);
                break;
            }

            case R.id.menuFolders: {
                LibraryFragment fragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.FOLDERS,
                        null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                replaceFragment(fragment, false);
                break;
            }

            case R.id.menuSearch: {
                LibraryFragment fragment = LibraryFragment.newInstance(LibraryFragment.LibraryMode.SEARCH,
                        null, null, null, null, null, null, qs.getDefaultTrackAction(), -1, true);

                replaceFragment(fragment, false);
                break;
            }

            default:
                break;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // Volume is sent when it is not suppressed or when the user moved it. Example: during a
        // drag, suppress is true and fromUser is true, so each step is sent. A code update has
        // suppress true and fromUser false, so it is not sent.
        if (seekBar.getId() == R.id.sbVolume && (!suppressVolumeEvents || fromUser))
            RemoteController.getInstance().setVolume((short)progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Marks the start of a drag. Touch changes still reach the server because they are from
        // the user.
        if (seekBar.getId() == R.id.sbVolume)
            suppressVolumeEvents = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        if (seekBar.getId() == R.id.sbVolume)
            suppressVolumeEvents = false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onClick(View v)
    {
        RemoteController playerManager;
        PlayerState trackInfo;
        MonkeyMoteApp application;

        switch (v.getId()) {
            case R.id.btnPrev:
                RemoteController.getInstance().sendPlaybackCommand(PlaybackCommand.PREV);
                break;

            case R.id.btnPlay:
                playerManager = RemoteController.getInstance();
                trackInfo = playerManager.getPlayerState();

                // Sends PAUSE in both the playing and the paused state. PLAY goes out only when
                // the state is unknown or neither of those.
                if (trackInfo != null && (trackInfo.state == PlayerState.PlaybackState.PLAYING || trackInfo.state == PlayerState.PlaybackState.PAUSED))
                    playerManager.sendPlaybackCommand(PlaybackCommand.PAUSE);
                else
                    playerManager.sendPlaybackCommand(PlaybackCommand.PLAY);

                break;

            case R.id.btnNext:
                RemoteController.getInstance().sendPlaybackCommand(PlaybackCommand.NEXT);
                break;

            case R.id.btnRepeat:
                PlayerControls.cycleRepeatMode();
                break;

            case R.id.btnShuffle:
                PlayerControls.onToggleButtonClick(shuffleButton, this);
                break;

            case R.id.btnBack: {
                // The on-screen back button closes search or pops one fragment. Unlike the system
                // back key, it never finishes the activity or returns to the playlist.
                if (isSearching) {
                    hideSearch(true);
                } else {
                    FragmentManager fragmentManager = getFragmentManager();

                    if (fragmentManager.getBackStackEntryCount() != 0)
                        fragmentManager.popBackStack();
                }

                break;
            }

            case R.id.btnSearch:
                showSearch();
                break;

            case R.id.btnSearchClear:
                searchEditText.getText().clear();
                break;

            case R.id.btnMenu:
                // The popup is re-bound to this listener on every show, so its items reach
                // onMenuItemClick.
                if (menuPopup != null) {
                    menuPopup.setOnMenuItemClickListener(this);
                    menuPopup.show();
                }
                break;

            case R.id.btnDisconnect:
                application = (MonkeyMoteApp)getApplication();

                // The power menu is offered only when the preferences enable it and the server
                // asked for a password at login. Otherwise the session ends at once.
                if (application.getSettings().isPowerOptions() && RemoteController.getInstance().isPasswordRequired()) {
                    showDisconnectDialog();
                } else {
                    application.setConnection(null);
                    //noinspection ConstantConditions
                    RemoteController.getInstance().disconnect(false);
                }
                break;

            case R.id.btnSleepTimer: {
                FragmentManager fragmentManager = getFragmentManager();
                SleepTimerDialogFragment fragment = new SleepTimerDialogFragment();

                // Both dialog fragments are shown without a tag, so repeated taps can stack
                // several copies.
                fragment.show(fragmentManager, null);
                break;
            }

            case R.id.btnEqualizer: {
                FragmentManager fragmentManager = getFragmentManager();
                EqualizerDialogFragment fragment = new EqualizerDialogFragment();

                fragment.show(fragmentManager, null);
                break;
            }

            case R.id.btnSettings: {
                Intent intent = new Intent(this, PrefsActivity.class);

                startActivity(intent);
                break;
            }

            default:
                break;
        }
    }

    private void showSearch() {
        // Switches the header to the search field and forces the keyboard open. The back button
        // becomes visible so the search can be closed.
        viewSwitcher.showNext();
        searchEditText.requestFocus();

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        backButton.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
        isSearching = true;
    }

    private void hideSearch(boolean clearFilter) {
        viewSwitcher.showNext();
        // Clearing the field fires onTextChanged with empty text, which hides the clear button and
        // sends an empty query to the current fragment.
        searchEditText.setText(null);

        View focusedView = getCurrentFocus();

        if (focusedView != null) {
            focusedView.clearFocus();

            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }

        searchButton.setVisibility(View.VISIBLE);
        // Back is shown again only if a pushed fragment is on the stack, matching
        // onBackStackChanged.
        backButton.setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.INVISIBLE : View.VISIBLE);
        isSearching = false;

        // When clearFilter is set, the current fragment is also told directly that the query is
        // empty.
        if (clearFilter) {
            Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);

            if (fragment instanceof SearchView.OnQueryTextListener)
                ((SearchView.OnQueryTextListener)fragment).onQueryTextChange("");
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);

        // Returns false when the current fragment is not a BaseFragment. Otherwise the result is
        // whatever the fragment's options handler returns.
        return fragment instanceof BaseFragment && fragment.onOptionsItemSelected(item);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onLongClick(View v)
    {
        boolean handled = true;

        switch (v.getId()) {
            case R.id.btnPlay:
                RemoteController.getInstance().sendPlaybackCommand(PlaybackCommand.STOP);
                break;

            default:
                // Returning false for other views lets their default long-press handling run.
                handled = false;
        }

        return handled;
    }

    @Override
    public void onBackStackChanged() {
        backButton.setVisibility(getFragmentManager().getBackStackEntryCount() == 0 ? View.INVISIBLE : View.VISIBLE);

        // Any back stack change closes an open search and passes false, so the current fragment is
        // not sent the extra empty query.
        if (isSearching)
            hideSearch(false);
    }

    private void replaceFragment(Fragment fragment, boolean immediate) {
        FragmentManager fragmentManager = getFragmentManager();

        // Popping inclusively with a null name empties the whole back stack. The replace that is
        // queued after it then makes the new fragment the only, root entry.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.fragmentContainer, fragment);
        transaction.commit();

        // Immediate mode runs the queued pop and replace now instead of on a later main-loop pass.
        if (immediate)
            fragmentManager.executePendingTransactions();

        // A root fragment has nothing to go back to, so the back button is hidden.
        backButton.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onFragmentAdded(Fragment fragment)
    {
        // A pushed fragment goes onto the back stack, so back or the back button returns to the
        // fragment it replaced. onBackStackChanged then shows the back button.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.fragmentContainer, fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    @Override
    public void invalidateOptionsMenu()
    {
        super.invalidateOptionsMenu();

        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);

        // The popup is rebuilt from the current fragment's options menu. A fragment that is not a
        // BaseFragment leaves the previous popup and the button states as they were.
        if (fragment instanceof BaseFragment) {
            menuPopup = new PopupMenu(this, menuButton);
            Menu menu = menuPopup.getMenu();
            BaseFragment baseFragment = (BaseFragment)fragment;

            baseFragment.onCreateOptionsMenu(menu, getMenuInflater());

            MenuItem item = menu.findItem(R.id.search);

            // The fragment's own search item is hidden because the header has its own search
            // button.
            if (item != null)
                item.setVisible(false);

            if (menu.hasVisibleItems())
                menuButton.setVisibility(View.VISIBLE);
            else
                menuButton.setVisibility(View.INVISIBLE);

            if (baseFragment.isSearchable())
                searchButton.setVisibility(View.VISIBLE);
            else
                searchButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFragmentResumed(BaseFragment fragment)
    {
        // When a fragment asks for the action bar, its title or the app name is shown and the menu
        // is rebuilt. Otherwise the bar, and its shadow below Lollipop, are hidden.
        if (fragment.isActionBarShown()) {
            String title = fragment.getTitle();

            if (title != null)
                titleText.setText(title);
            else
                titleText.setText(R.string.app_name);

            invalidateOptionsMenu();
            actionBarLayout.setVisibility(View.VISIBLE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                actionBarShadow.setVisibility(View.VISIBLE);
        } else {
            actionBarLayout.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                actionBarShadow.setVisibility(View.GONE);
        }
    }

    @Override
    public void setActionBarTitle(String title)
    {
        titleText.setText(title);
    }

    @Override
    public void refreshOptionsMenu()
    {
        // Opens the header search field, the same way the search button does.
        showSearch();
    }

    private void handleConnectionResult(boolean success)
    {
        // Called from onPostExecute on the UI thread. Nothing is done unless isActive() reports
        // true.
        if (isActive()) {
            // On success, the status reads as logging in and the 10-second timeout is armed.
            // onActiveChanged or the password dialog cancels it. Because this already runs on the
            // UI thread, runOnUiThread posts it at once.
            if (success) {
                TextView tvStatus1 = (TextView)findViewById(R.id.tvStatus1);
                TextView tvStatus2 = (TextView)findViewById(R.id.tvStatus2);

                if (tvStatus1 != null && tvStatus2 != null) {
                    tvStatus1.setText(R.string.login);
                    tvStatus2.setText("");
                }

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        handler.postDelayed(timeoutTask, 10000);
                    }
                });
            } else {
                // On failure, the failure counter goes up by one, the connection is dropped and
                // the screen closes, without calling disconnect.
                Toast.makeText(this, "Connection attempt failed.", Toast.LENGTH_SHORT).show();

                AppSettings qs = ((MonkeyMoteApp)getApplication()).getSettings();
                qs.setFailedConnections(qs.getFailedConnections() + 1);

                ((MonkeyMoteApp)getApplication()).setConnection(null);

                finish();
            }
        }
    }

    // Reports the MD5 of each signing certificate; a zeroed hash is sent unless exactly one was hashed
    class SignatureHashTask extends AsyncTask<Void, Void, Void>
    {
        protected Void computeSignatureHashes(Void... params) {
            // The flag is reset to true for each signature and cleared only after that digest is
            // sent. A NoSuchAlgorithmException stops the loop with the flag still set.
            boolean failed = true;

            try {
                PackageManager packageManager = getPackageManager();
                String packageName = getPackageName();
                PackageInfo info = PackageHelper.getPackageInfo(packageManager, packageName, PackageManager.GET_SIGNATURES);
                Signature[] signatures = info.signatures;
                int count = 0;

                for (Signature signature : signatures) {
                    byte[] rawCert = signature.toByteArray();

                    failed = true;
                    MessageDigest md;

                    try {
                        md = MessageDigest.getInstance("MD5");
                        md.update(rawCert);

                        byte[] cert = md.digest();

                        //noinspection ConstantConditions
                        RemoteController.getInstance().sendPayload(cert);

                        count++;
                        failed = false;
                    } catch (NoSuchAlgorithmException ignored) {
                        break;
                    }
                }

                // Example: with two signatures, both digests are sent, count is 2 and the flag is
                // set again. The 16 zero bytes, the length of an MD5 digest, are then sent as
                // well.
                if (count != 1)
                    failed = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            if (failed) {
                //noinspection ConstantConditions
                RemoteController.getInstance().sendPayload(new byte[16]);
            }

            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on the AsyncTask worker thread, so package lookup and hashing stay off the UI
            // thread.
            return computeSignatureHashes(params);
        }
    }

    class ConnectionTimeoutTask implements Runnable
    {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void run()
        {
            Toast.makeText(MainActivityTablet.this, "Server did not respond.", Toast.LENGTH_SHORT).show();

            AppSettings qs = ((MonkeyMoteApp)getApplication()).getSettings();
            qs.setFailedConnections(qs.getFailedConnections() + 1);

            ((MonkeyMoteApp)getApplication()).setConnection((Connection) null);
            RemoteController.getInstance().disconnect(false);

            finish();
        }
    }

    @SuppressWarnings("ConstantConditions")
    class ConnectTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The connection that was current when the task was created. Host and port are read from
         * it in the background.
         */
        private final Connection connection;

        public ConnectTask(Connection connection) {
            this.connection = connection;
        }

        protected Boolean authenticate(Void... params) {
            // Runs on the worker thread. The returned Boolean says whether the socket connection
            // succeeded, and login is reported later through onActiveChanged.
            return RemoteController.getInstance().connect(connection.host, connection.port);
        }

        protected void handleAuthResult(Boolean success) {
            handleConnectionResult(success);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return authenticate(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onPostExecute runs on the UI thread. The Boolean is unboxed into
            // handleConnectionResult's boolean parameter.
            handleAuthResult(result);
        }
    }
}
