/*
 * Drives the phone and tablet main screens against a StandInServer and checks both sides: what the
 * screens show and the command lines the server logged. Each test opens a session, waits until the
 * title contains Lanterns, then works the views or menus. Replies arrive on background threads, so
 * each result is polled with Ui.waitFor. The server field is shared with tearDown, which stops the
 * server and waits until the RemoteController instance reports no connection, so the next test
 * starts without a session.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import evnomex.AppSettings;
import evnomex.RemoteController;
import standin.StandInServer;

/** Sleep timer, settings, disconnect and power, credits, and menus that follow the server. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Set by each test that builds a server; tearDown stops whichever one is left.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        // Null when a test fails before building its server.
        if (server != null)
            server.stop();
        // getInstance hands every test the same controller, so a connection left open here would
        // be seen by the next test.
        Ui.waitFor(() -> !RemoteController.getInstance().isConnected());
    }

    /**
     * Opens the phone screen in the given server mode; a null password reaches the launcher as an
     * empty field. It returns only once the title contains Lanterns, so callers start from a
     * session whose first state is on screen.
     */
    private MainActivity phone(String mode, String password) throws Exception {
        server = new StandInServer(mode, 0, password, new File("stubs/library.txt"));
        MainActivity activity = (MainActivity) LoginTest.open(server, MainActivity.class, password == null ? "" : password);
        Ui.waitFor(() -> LoginTest.text(activity, R.id.tvTitle1).contains("Lanterns"));
        return activity;
    }

    /**
     * Calls the drawer's listener directly instead of tapping. It then runs pending fragment
     * transactions so the chosen screen's views can be found at once.
     */
    private static void select(MainActivity activity, int item) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(item));
        activity.getFragmentManager().executePendingTransactions();
    }

    /**
     * True when any command the server has logged so far matches. The log grows as the client
     * talks, which is why callers poll it through Ui.waitFor.
     */
    private boolean logged(Predicate<String> line) {
        return server.commands().stream().anyMatch(line);
    }

    @Test
    public void phoneSleepTimerShowsAndSetsTheServersTimer() throws Exception {
        MainActivity activity = phone("winamp", null);
        select(activity, R.id.menuSleepTimer);
        // Waiting for the TIMER query as well as the checkbox means the screen has asked for the
        // server's timer before the fields below are changed.
        Ui.waitFor(() -> activity.findViewById(R.id.cbSleepTimer) != null && logged(c -> c.startsWith("TIMER")));
        ((CheckBox) activity.findViewById(R.id.cbSleepTimer)).setChecked(true);
        ((EditText) activity.findViewById(R.id.edtSleepMinutes)).setText("25");
        activity.findViewById(R.id.rbSleepStandby).performClick();
        activity.findViewById(R.id.btnSleepSet).performClick();
        // The checkbox, the minutes field and the Standby button show up as on=true, minutes=25
        // and action=STANDBY in one command, which also carries mode=TIME.
        Ui.waitFor(() -> logged(c -> c.equals("SET_TIMER on=true mode=TIME action=STANDBY minutes=25")));
        // A fresh screen shows the timer the server now holds.
        select(activity, R.id.menuNowPlaying);
        select(activity, R.id.menuSleepTimer);
        // The fresh screen fills in only when the server's reply comes back, so the checkbox is
        // polled before the other fields are read.
        Ui.waitFor(() -> ((CheckBox) activity.findViewById(R.id.cbSleepTimer)).isChecked());
        assertEquals("25", ((EditText) activity.findViewById(R.id.edtSleepMinutes)).getText().toString());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbSleepStandby)).isChecked());
    }

    /**
     * The qualifiers select tablet-sized resources for MainActivityTablet.
     */
    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void tabletSleepTimerDialogSetsTheTimerAndTintsItsButton() throws Exception {
        // Built here rather than through phone, which opens only MainActivity.
        server = new StandInServer("foobar", 0, null, new File("stubs/library.txt"));
        Activity activity = LoginTest.open(server, MainActivityTablet.class, "");
        Ui.waitFor(() -> LoginTest.text(activity, R.id.tvTitle1).contains("Lanterns"));
        // FOOBAR offers no equalizer: its button goes; the sleep timer's stays.
        Ui.waitFor(() -> activity.findViewById(R.id.btnEqualizer).getVisibility() == View.GONE);
        ImageButton button = (ImageButton) activity.findViewById(R.id.btnSleepTimer);
        assertEquals(View.VISIBLE, button.getVisibility());
        // No color filter yet: the button is untinted while no timer is on.
        assertNull(button.getColorFilter());
        button.performClick();
        activity.getFragmentManager().executePendingTransactions();
        // The dialog is taken as the last fragment the manager holds, right after the click's
        // transaction has run.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().getFragments().get(activity.getFragmentManager().getFragments().size() - 1);
        View view = dialog.getView();
        ((CheckBox) view.findViewById(R.id.cbSleepTimer)).setChecked(true);
        view.findViewById(R.id.rbSleepAfterPlayback).performClick();
        view.findViewById(R.id.btnSleepSet).performClick();
        // The after-playback choice goes out as mode=PLAYBACK; only the start of the line is
        // checked.
        Ui.waitFor(() -> logged(c -> c.startsWith("SET_TIMER on=true mode=PLAYBACK")));
        // The tint comes after the set command has gone out, so it is polled as well.
        Ui.waitFor(() -> button.getColorFilter() != null);
    }

    @Test
    public void settingsTakeEffectAndLeadToTheCredits() throws Exception {
        MainActivity activity = phone("winamp", null);
        select(activity, R.id.menuSettings);
        PreferenceFragment settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        ((ListPreference) settings.findPreference("defaultTrackAction")).setValue("play");
        assertEquals(AppSettings.DefaultTrackAction.PLAY, ((MonkeyMoteApp) activity.getApplication()).getSettings().getDefaultTrackAction());

        // The credits entry is the last preference on the screen, and its intent opens
        // CreditsActivity.
        Intent credits = settings.getPreferenceScreen().getPreference(settings.getPreferenceScreen().getPreferenceCount() - 1).getIntent();
        CreditsActivity page = Robolectric.buildActivity(CreditsActivity.class, credits).setup().get();
        // The credits page loads a bundled asset into its WebView.
        assertEquals("file:///android_asset/credits.html", shadowOf((WebView) page.findViewById(R.id.wvCredits)).getLastLoadedUrl());
        // The action bar's Up item closes the credits page.
        page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void tabletSettingsButtonOpensThePreferences() throws Exception {
        server = new StandInServer("winamp", 0, null, new File("stubs/library.txt"));
        Activity activity = LoginTest.open(server, MainActivityTablet.class, "");
        Ui.waitFor(() -> LoginTest.text(activity, R.id.tvTitle1).contains("Lanterns"));
        // On the tablet the settings button starts PrefsActivity instead of swapping in a
        // fragment. Robolectric only records that start, so the intent is taken and the activity
        // is built by hand.
        activity.findViewById(R.id.btnSettings).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Activity prefs = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        // PrefsActivity puts its fragment in android.R.id.content, not in fragmentContainer.
        PreferenceFragment settings = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(settings.findPreference("quickAction"));
    }

    @Test
    public void backgroundDisconnectsAfterTheDelayAndComingBackLogsInAgain() throws Exception {
        // The delay preference holds a string of milliseconds, here 60 seconds. It is committed
        // before the activity is set up.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("backgroundDisconnect", "60000").commit();
        server = new StandInServer("winamp", 0, null, new File("stubs/library.txt"));
        server.start();
        ActivityController<MainActivity> screens = Robolectric.buildActivity(MainActivity.class, StartTest.launch("127.0.0.1", server.getPort(), "")).setup();
        Ui.waitFor(() -> LoginTest.text(screens.get(), R.id.tvTitle1).contains("Lanterns"));
        // Pausing and stopping sends the screen to the background, where the disconnect delay
        // counts.
        screens.pause().stop();
        // idleFor advances the main looper's clock, not real time. At 59 seconds the delay has not
        // yet run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(server.connected());
        // One more second reaches 60000 ms. The disconnect finishes off the main thread, so the
        // server side is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Ui.waitFor(() -> !server.connected());
        // Restarting and resuming the same activity brings it back to the foreground.
        screens.restart().resume();
        Ui.waitFor(() -> LoginTest.text(screens.get(), R.id.tvTitle1).contains("Lanterns"));
        // Two successful logins: the first session and the one made on coming back.
        assertEquals(2, server.commands().stream().filter(c -> c.startsWith("LOGIN ok=true")).count());
    }

    @Test
    public void disconnectEndsTheSession() throws Exception {
        MainActivity activity = phone("foobar", null);
        // Disconnect must both finish the activity and leave the shared controller unconnected.
        select(activity, R.id.menuDisconnect);
        Ui.waitFor(activity::isFinishing);
        assertFalse(RemoteController.getInstance().isConnected());
    }

    @Test
    public void powerMenuSendsTheChosenActionBeforeClosing() throws Exception {
        // With power options on, the disconnect item becomes a Power item that opens a choice
        // dialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("powerOptions", true).commit();
        MainActivity activity = phone("winamp", "secret");
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The title changes only after the session is up, so it is polled.
        Ui.waitFor(() -> "Power".equals(menu.findItem(R.id.menuDisconnect).getTitle().toString()));
        select(activity, R.id.menuDisconnect);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 of the list is the Standby choice, as the logged POWER action shows.
        dialog.getListView().setItemChecked(1, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.waitFor(activity::isFinishing);
        // Checked only after finishing, so the command must have gone out before the activity
        // closed.
        assertTrue(logged(c -> c.equals("POWER action=STANDBY")));
    }

    @Test
    public void menusFollowWhatTheServerOffers() throws Exception {
        MainActivity activity = phone("winamp", null);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // WINAMP offers no folder browsing; the title stays "Disconnect" without power options.
        Ui.waitFor(() -> !menu.findItem(R.id.menuFolders).isVisible());
        // Sleep timer and search stay visible in a WINAMP session.
        assertTrue(menu.findItem(R.id.menuSleepTimer).isVisible());
        assertTrue(menu.findItem(R.id.menuSearch).isVisible());
        assertEquals("Disconnect", menu.findItem(R.id.menuDisconnect).getTitle().toString());
    }
}
