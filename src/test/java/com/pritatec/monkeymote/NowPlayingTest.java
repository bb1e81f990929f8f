/*
 * Drives the now-playing screen on a phone and the player header on a tablet through their views
 * while a StandInServer runs. Each test checks two things: the command lines the server logs, and
 * what the views show once the server's state comes back. Every test builds one activity with
 * open, which also waits for the first track's title, and the shared scenario methods run
 * unchanged against either activity class. Helpers fake touches, draw frames, advance the paused
 * main looper, and read drawable resource ids and cover pixels. tearDown stops the server before
 * the activity, so the RemoteController singleton is disconnected before the next test starts.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import evnomex.EnqueueFragment;
import evnomex.PlaylistFragment;
import evnomex.PlaylistsFragment;
import evnomex.RemoteController;
import standin.StandInServer;

/** The now-playing screen (phone) and the player header (tablet) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {
    /**
     * Robolectric qualifiers for a large screen, used by the tests that build MainActivityTablet
     * so that resources for that size are picked.
     */
    private static final String TABLET = "sw600dp-w800dp-h1200dp";
    /** The "Rock" preset's bands after the second. */
    private static final String ROCK = ", 56, 46, 44, 50, 62, 68, 70, 70]";
    /**
     * Set by open; it stays null in a test that fails before open, which is why tearDown checks
     * it.
     */
    private StandInServer server;
    private ActivityController<? extends Activity> controller;

    @After
    public void tearDown() {
        if (server != null)
            server.stop();
        // RemoteController is a singleton shared by all tests, so waiting for it to drop the
        // connection keeps one test's session out of the next; the activity is torn down only
        // after that.
        Ui.waitFor(() -> !RemoteController.getInstance().isConnected());
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /**
     * Starts a server in the given mode on the library stub and launches the activity with the
     * port the server reports. It returns once the first track's title shows, so every test begins
     * with the server's state already on screen.
     */
    private Activity open(String mode, Class<? extends Activity> screens) throws Exception {
        server = new StandInServer(mode, 0, null, new File("stubs/library.txt"));
        server.start();
        controller = Robolectric.buildActivity(screens, StartTest.launch("127.0.0.1", server.getPort(), "")).setup();
        Activity activity = controller.get();
        Ui.waitFor(() -> text(activity, R.id.tvTitle1).equals("Mira Solenne - Lanterns"));
        return activity;
    }

    private void sent(String command) {
        // Passes once the server has logged exactly this command line at any point; it checks
        // neither order nor count.
        Ui.waitFor(() -> server.commands().contains(command));
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Gives empty text, not an exception, when the view is missing from the current layout, so
        // a wait on it simply keeps polling.
        return view == null ? "" : view.getText().toString();
    }

    private static int icon(Activity activity, int id) {
        // Robolectric's shadow records the resource a drawable was made from, which lets tests
        // compare icons by their R.drawable id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int coverColour(Activity activity) {
        Drawable cover = ((ImageView) activity.findViewById(R.id.ivCover)).getDrawable();
        // Returns the colour of the cover's top-left pixel, or 0 while the cover is not a bitmap,
        // so a wait for a real colour keeps polling until the cover arrives.
        return cover instanceof BitmapDrawable ? ((BitmapDrawable) cover).getBitmap().getPixel(0, 0) : 0;
    }

    /** Puts a finger on a bar at a fraction of its width and lifts it there. */
    private static void touch(View view, float fraction) {
        long t = SystemClock.uptimeMillis();
        // x is measured from the view's left edge, so 0.5 hits the middle; both events share one
        // point, which makes a tap rather than a drag.
        float x = fraction * view.getWidth(), y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Lets a second pass and draws the screen, as the device does between touches. */
    private static void frame(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView();
        // Draws the whole window into an offscreen bitmap of its own size; nothing is shown, only
        // the draw pass runs.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Waits with the clock running, so animated sliders reach their values. */
    private static void settles(BooleanSupplier condition) {
        Ui.waitFor(() -> {
            // Each poll moves the paused main looper on by 50 ms, so an animation advances between
            // checks instead of standing still.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    private static int hints(View view) {
        // Counts ShowcaseView hint overlays anywhere under the view, depth first, including the
        // view itself.
        int count = view instanceof ShowcaseView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            count += hints(((ViewGroup) view).getChildAt(i));
        return count;
    }

    private void playsAndSetsVolume(Activity activity) {
        assertEquals("Glass Orchard (2019)", text(activity, R.id.tvTitle2));
        // The album line is already set because open waited for the title, but the cover may
        // arrive later, so its pixel is waited for.
        Ui.waitFor(() -> coverColour(activity) == 0xff3a7bd5);
        activity.findViewById(R.id.btnPlay).performClick();
        sent("PLAY");
        // Play and pause share one button: its icon is expected to switch to pause after PLAY and
        // back to play after PAUSE.
        Ui.waitFor(() -> icon(activity, R.id.btnPlay) == R.drawable.pause_button);
        activity.findViewById(R.id.btnPlay).performClick();
        sent("PAUSE");
        Ui.waitFor(() -> icon(activity, R.id.btnPlay) == R.drawable.play_button);
        // A long press on the same button sends STOP instead.
        activity.findViewById(R.id.btnPlay).performLongClick();
        sent("STOP");
        activity.findViewById(R.id.btnNext).performClick();
        Ui.waitFor(() -> text(activity, R.id.tvTitle1).equals("Mira Solenne - Orchard in Winter"));
        activity.findViewById(R.id.btnPrev).performClick();
        Ui.waitFor(() -> text(activity, R.id.tvTitle1).equals("Mira Solenne - Lanterns"));
        SeekBar volume = activity.findViewById(R.id.sbVolume);
        // 45000 is the volume shown from the server at start; one volume-up key press must send
        // 51553 and move the bar there.
        Ui.waitFor(() -> volume.getProgress() == 45000);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        sent("VOLUME value=51553");
        Ui.waitFor(() -> volume.getProgress() == 51553);
        // Setting the progress from code, not from a touch, still sends a VOLUME command with the
        // new value.
        volume.setProgress(30000);
        sent("VOLUME value=30000");
    }

    @Test
    public void phoneShowsTrackAndCoverAndDrivesPlayer() throws Exception {
        playsAndSetsVolume(open("winamp", MainActivity.class));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletHeaderShowsTrackAndCoverAndDrivesPlayer() throws Exception {
        // The tablet runs the same scenario against foobar mode while the phone uses winamp, so
        // each mode and each layout is exercised.
        playsAndSetsVolume(open("foobar", MainActivityTablet.class));
    }

    @Test
    @Config(qualifiers = "long")
    public void phoneShuffleTogglesAndRepeatCycles() throws Exception {
        Activity activity = open("winamp", MainActivity.class);
        View shuffle = activity.findViewById(R.id.btnShuffle);
        shuffle.performClick();
        sent("SHUFFLE on=true");
        // Shuffle is a two-state toggle whose activated state follows each command.
        Ui.waitFor(shuffle::isActivated);
        shuffle.performClick();
        sent("SHUFFLE on=false");
        Ui.waitFor(() -> !shuffle.isActivated());
        // From the starting mode, each click sends the next of ALL, TRACK and OFF and swaps the
        // icon; the third click ends on OFF with the black icon.
        String[] modes = {"ALL", "TRACK", "OFF"};
        int[] icons = {R.drawable.repeat_small_hl, R.drawable.repeat_single_small_hl, R.drawable.repeat_small_black};
        for (int i = 0; i < modes.length; i++) {
            int icon = icons[i];
            activity.findViewById(R.id.btnRepeat).performClick();
            sent("REPEAT mode=" + modes[i]);
            Ui.waitFor(() -> icon(activity, R.id.btnRepeat) == icon);
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPicksPlaybackOrderAndStopsAfterCurrent() throws Exception {
        Activity activity = open("foobar", MainActivityTablet.class);
        activity.findViewById(R.id.btnShuffle).performClick();
        // On the tablet, the shuffle button opens a popup of five playback orders, with the first
        // one checked at start.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu orders = popup.getMenu();
        assertEquals(5, orders.size());
        assertTrue(orders.getItem(0).isChecked());
        assertEquals("Repeat (playlist)", orders.getItem(1).getTitle().toString());
        // Calls the popup's listener directly, as a user picking the second order would; the
        // command carries both the index and the title.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(orders.getItem(1));
        sent("PLAYBACK_ORDER index=1 name=Repeat (playlist)");
        // The menu is reopened on every poll, because each opening builds a fresh popup whose
        // check marks show the order known at that moment.
        Ui.waitFor(() -> {
            activity.findViewById(R.id.btnShuffle).performClick();
            return ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).isChecked();
        });
        // Here the repeat button toggles stop-after-current instead of cycling repeat modes, with
        // its own pair of icons.
        activity.findViewById(R.id.btnRepeat).performClick();
        sent("STOP_AFTER_CURRENT on=true");
        Ui.waitFor(() -> icon(activity, R.id.btnRepeat) == R.drawable.stop_after_current_hl);
        activity.findViewById(R.id.btnRepeat).performClick();
        sent("STOP_AFTER_CURRENT on=false");
        Ui.waitFor(() -> icon(activity, R.id.btnRepeat) == R.drawable.stop_after_current_black);
    }

    private void ratesAndShowsRating(Activity activity) {
        RatingBar rating = activity.findViewById(R.id.rbRating);
        assertEquals(5f, rating.getRating(), 0f);
        // The rating changes locally at once, so it is asserted without waiting, and only then is
        // it sent for the track; after Next, the bar shows the next track's rating of 4.
        touch(rating, 0.3f);
        assertEquals(2f, rating.getRating(), 0f);
        sent("RATE rating=2 track=1");
        activity.findViewById(R.id.btnNext).performClick();
        Ui.waitFor(() -> rating.getRating() == 4f);
    }

    @Test
    @Config(qualifiers = "long")
    public void phoneRatingSendsAndShowsServerRating() throws Exception {
        ratesAndShowsRating(open("foobar", MainActivity.class));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRatingSendsAndShowsServerRating() throws Exception {
        ratesAndShowsRating(open("winamp", MainActivityTablet.class));
    }

    private void positionFollowsAndSeeks(Activity activity) {
        // The screen shows elapsed time and remaining time with a minus sign, and one second of
        // play moves each by one.
        Ui.waitFor(() -> text(activity, R.id.tvTime1).equals("0:00") && text(activity, R.id.tvTime2).equals("-3:34"));
        activity.findViewById(R.id.btnPlay).performClick();
        Ui.waitFor(() -> text(activity, R.id.tvTime1).equals("0:01") && text(activity, R.id.tvTime2).equals("-3:33"));
        SeekBar position = activity.findViewById(R.id.sbPosition);
        touch(position, 0.5f);
        // The bar's progress counts seconds and the seek is sent in milliseconds; one second is
        // added because the track keeps playing. For example, progress 107 gives SEEK ms=107000
        // and then a wait for 1:48.
        int seconds = position.getProgress() + 1;
        sent("SEEK ms=" + (seconds - 1) * 1000);
        Ui.waitFor(() -> text(activity, R.id.tvTime1).equals(String.format("%d:%02d", seconds / 60, seconds % 60)));
    }

    @Test
    @Config(qualifiers = "long")
    public void phonePositionFollowsTrackAndDraggingSeeks() throws Exception {
        positionFollowsAndSeeks(open("winamp", MainActivity.class));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPositionFollowsTrackAndDraggingSeeks() throws Exception {
        positionFollowsAndSeeks(open("foobar", MainActivityTablet.class));
    }

    @Test
    public void phoneCoverTapShowsDetails() throws Exception {
        Activity activity = open("foobar", MainActivity.class);
        // The details panel starts hidden and appears after a tap in the middle of the cover
        // pager.
        assertEquals(View.GONE, activity.findViewById(R.id.lRoot).getVisibility());
        // A frame is drawn before the tap and another after it, as happens between touches on a
        // device, before the panel's visibility is read.
        frame(activity);
        touch(activity.findViewById(R.id.pager), 0.5f);
        frame(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lRoot).getVisibility());
        assertEquals("Artist:", text(activity, R.id.tvInfoTitle1));
        assertEquals("Mira Solenne", text(activity, R.id.tvInfoContent1));
        assertEquals("Lanterns", text(activity, R.id.tvInfoContent2));
        activity.findViewById(R.id.btnNext).performClick();
        // The details follow the track: after Next, the second field shows the next track's title.
        Ui.waitFor(() -> text(activity, R.id.tvInfoContent2).equals("Orchard in Winter"));
    }

    private void showsLyrics(Activity activity) {
        // Lyrics change with the track, and a track without lyrics shows a fixed message instead
        // of an empty page.
        Ui.waitFor(() -> text(activity, R.id.tvLyrics).startsWith("Paper lanterns on the water\n"));
        activity.findViewById(R.id.btnNext).performClick();
        Ui.waitFor(() -> text(activity, R.id.tvLyrics).startsWith("Bare branches hold the sky\n"));
        activity.findViewById(R.id.btnNext).performClick();
        Ui.waitFor(() -> text(activity, R.id.tvLyrics).equals("No embedded lyrics found."));
    }

    @Test
    public void phoneLyricsPageShowsServerLyrics() throws Exception {
        showsLyrics(open("winamp", MainActivity.class));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletLyricsFromMenuShowsServerLyrics() throws Exception {
        Activity activity = open("foobar", MainActivityTablet.class);
        ListView menu = activity.findViewById(R.id.lvMenu);
        // Clicks the side menu row whose item id is the lyrics entry; if no row matches, nothing
        // is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItemId(i) == R.id.menuLyrics)
                menu.performItemClick(null, i, R.id.menuLyrics);
        showsLyrics(activity);
    }

    private void equalizes(View page) {
        CheckBox enabled = page.findViewById(R.id.cbEqualizer);
        SeekBar preamp = page.findViewById(R.id.sbPreAmp), band1 = page.findViewById(R.id.sbEqualizer1),
                band2 = page.findViewById(R.id.sbEqualizer2);
        // The page starts with the equalizer on and with the preamp and first band at the middle
        // value of 50.
        Ui.waitFor(() -> enabled.isChecked() && preamp.getProgress() == 50 && band1.getProgress() == 50);
        enabled.performClick();
        sent("EQ_ENABLE on=false");
        page.findViewById(R.id.btnPresets).performClick();
        // The preset list appears in a popup window, the latest one the application's shadow knows
        // of.
        ListView presets = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(4, presets.getAdapter().getCount());
        assertEquals("Rock", presets.getAdapter().getItem(1).toString());
        presets.performItemClick(null, 1, 1);
        sent("EQ_PRESET index=1");
        // Picking Rock sends only its index; the sliders then animate to the preset's values, so
        // the check uses settles to run the clock.
        settles(() -> preamp.getProgress() == 55 && band1.getProgress() == 70 && band2.getProgress() == 64);
        touch(preamp, 0.8f);
        // The preamp level comes from where the touch landed, and it is sent with all ten bands:
        // Rock's first two, 70 and 64, then the eight held in ROCK.
        int level = preamp.getProgress();
        sent("EQ_BANDS preamp=" + level + " bands=[70, 64" + ROCK);
        touch(band2, 0.2f);
        // Moving the second band sends the whole set again, with only that band changed and the
        // preamp still at the touched level.
        sent("EQ_BANDS preamp=" + level + " bands=[70, " + band2.getProgress() + ROCK);
        // After the clock has run on, the preamp must still sit at the touched level, so the
        // server's answer has not moved it back.
        settles(() -> preamp.getProgress() == level);
    }

    @Test
    public void phoneEqualizerPageShowsAndSetsServerValues() throws Exception {
        Activity activity = open("winamp", MainActivity.class);
        // getRootView lets the page's other controls be found starting from the checkbox.
        equalizes(activity.findViewById(R.id.cbEqualizer).getRootView());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletEqualizerDialogShowsAndSetsServerValues() throws Exception {
        Activity activity = open("winamp", MainActivityTablet.class);
        activity.findViewById(R.id.btnEqualizer).performClick();
        // On the tablet, the same controls live in a dialog opened from the header.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        equalizes(ShadowDialog.getLatestDialog().findViewById(R.id.cbEqualizer).getRootView());
    }

    @Test
    public void phoneQuickActionOpensScreenOfSettingAfterOneHint() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The quick action comes from the default preferences; it is set before the activity
        // starts and changed again between clicks.
        preferences.edit().putString("quickAction", "playlists").commit();
        MainActivity activity = (MainActivity) open("foobar", MainActivity.class);
        // Exactly one hint overlay shows on first start, and the same count at the end proves no
        // further hint appeared while screens changed.
        assertEquals(1, hints(activity.getWindow().getDecorView()));
        activity.findViewById(R.id.btnOpt).performClick();
        Ui.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PlaylistsFragment);
        sent("PLAYLISTS group=-1");
        String[] actions = {"library", "playlist"};
        Class<?>[] screens = {EnqueueFragment.class, PlaylistFragment.class};
        for (int i = 0; i < actions.length; i++) {
            Class<?> screen = screens[i];
            preferences.edit().putString("quickAction", actions[i]).commit();
            // Going back returns to the now-playing screen, and the button may not exist until
            // that screen is shown again, hence the wait.
            activity.onBackPressed();
            Ui.waitFor(() -> activity.findViewById(R.id.btnOpt) != null);
            activity.findViewById(R.id.btnOpt).performClick();
            // The changed preference takes effect on the next click without restarting the
            // activity: library opens EnqueueFragment and playlist opens PlaylistFragment.
            Ui.waitFor(() -> screen.isInstance(activity.getFragmentManager().findFragmentById(R.id.fragmentContainer)));
        }
        sent("PLAYLIST id=-1");
        assertEquals(1, hints(activity.getWindow().getDecorView()));
    }
}
