/*
 * Runs the playlist screens on a phone against foobar and on a tablet against winamp, all through
 * Screens. The tests check the rows, which row is activated as the current track, filtering,
 * context menu actions and the commands the server logs. A third test blocks the server so that
 * the playlist load times out. Each test keeps its Screens in s, so tearDown can stop the server
 * even after a failure.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import evnomex.RemoteController;
import standin.StandInServer;

/** The current playlist and a saved one: rows from the server, play, filter, details, delete, clear. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Screens s;

    @After
    public void tearDown() {
        if (s != null)
            s.stop();
    }

    private static boolean activated(ListView list, int row) {
        // Rows are views only while visible, so the adapter position is turned into a child index;
        // a row off screen counts as not activated.
        int child = row - list.getFirstVisiblePosition();
        return child >= 0 && child < list.getChildCount() && list.getChildAt(child).isActivated();
    }

    private String details(TextView view) {
        // The details text fills in after the view appears, so the method waits for the Title
        // label before reading it.
        Ui.waitFor(() -> view.getText().toString().contains("Title"));
        return view.getText().toString();
    }

    @Test
    public void phoneFoobar() throws Exception {
        s = new Screens("foobar");
        s.open(R.id.menuPlaylist);
        ListView list = s.list(R.id.lvPlaylist, 7);
        Ui.waitFor(() -> activated(list, 0));
        assertEquals("Lanterns", Screens.row(list, 0));

        // Scrolls to the last row first, because activated can only see rows that are on screen.
        list.setSelection(6);
        Ui.waitFor(() -> list.getLastVisiblePosition() == 6);
        list.performItemClick(null, 6, 0);
        s.waitForCommand("PLAY_TRACK index=6");
        Ui.waitFor(() -> activated(list, 6) && !activated(list, 0));
        list.setSelection(0);
        // Scrolls the row away again, so that going to the current track has to bring it back.
        Ui.waitFor(() -> list.getLastVisiblePosition() < 6);
        s.click(R.id.menuGotoCurrent);
        Ui.waitFor(() -> activated(list, 6));

        // Deleting a filtered row removes that track on the server and in the list.
        SearchView search = (SearchView) s.option(R.id.search).getActionView();
        search.setQuery("kettle", false);
        Ui.waitFor(() -> list.getCount() == 2);
        // Row 0 of the filtered list is the track at position 5 of the whole playlist, and the
        // delete command carries that full position.
        s.context(list, 0, R.id.menuDelete);
        s.waitForCommand("DELETE_TRACK position=5 playlist=-1");
        Ui.waitFor(() -> list.getCount() == 1 && Screens.row(list, 0).equals("Ten Mile Road"));
        search.setQuery("", false);
        // Clearing the filter shows the six tracks left out of seven.
        Ui.waitFor(() -> list.getCount() == 6);

        // A saved playlist lists its own tracks, shows their details and plays from them.
        s.open(R.id.menuPlaylists);
        // Opening a saved playlist replaces the fragment, so its list is looked up again under the
        // same id.
        s.list(R.id.lvPlaylists, 9).performItemClick(null, 0, 0);
        assertEquals("Kettle Blues", Screens.row(s.list(R.id.lvPlaylist), 0));
        s.context(s.list(R.id.lvPlaylist), 2, R.id.menuDetails);
        Ui.waitFor(() -> s.activity.findViewById(R.id.tvTrackDetails) != null);
        String text = details(s.activity.findViewById(R.id.tvTrackDetails));
        assertTrue(text, text.startsWith("Title: Night Bus Theory\nArtist: Northbound Static"));
        s.activity.onBackPressed();
        ListView saved = s.list(R.id.lvPlaylist);
        // Clicking a track in a saved playlist first selects that playlist on the server, then
        // plays the clicked index.
        saved.performItemClick(null, 1, 0);
        s.waitForCommand("SELECT_PLAYLIST id=1");
        s.waitForCommand("PLAY_TRACK index=1");
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void tabletWinamp() throws Exception {
        s = new Screens("winamp");
        ListView list = s.list(R.id.lvPlaylist);
        Ui.waitFor(() -> activated(list, 0));
        assertEquals("Mira Solenne - Lanterns", Screens.row(list, 0));

        s.activity.findViewById(R.id.btnSearch).performClick();
        ((EditText) s.activity.findViewById(R.id.edtSearch)).setText("kettle");
        Ui.waitFor(() -> list.getCount() == 2);
        // Filtered row 1 is track 6 of the full list, and in this mode PLAY is logged after the
        // track is chosen.
        list.performItemClick(null, 1, 0);
        s.waitForCommand("PLAY_TRACK index=6");
        s.waitForCommand("PLAY");
        Ui.waitFor(() -> "Ten Mile Road".equals(RemoteController.getInstance().getCurrentTrack().title));
        s.activity.findViewById(R.id.btnSearchClear).performClick();
        // Once the filter is cleared, all seven rows return with the played track activated.
        Ui.waitFor(() -> list.getCount() == 7 && activated(list, 6));

        // Delete is FOOBAR's; the details come as a dialog and leave the track now playing alone.
        assertFalse(s.context(list, 2, R.id.menuDelete));
        s.context(list, 2, R.id.menuDetails);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tvTrackDetails) != null);
        String text = details(ShadowDialog.getLatestDialog().findViewById(R.id.tvTrackDetails));
        assertTrue(text, text.startsWith("Title: Salt and Silver\nArtist: Mira Solenne") && text.contains("Composer: J. Arden"));
        assertEquals("Ten Mile Road", RemoteController.getInstance().getCurrentTrack().title);
        ShadowDialog.getLatestDialog().dismiss();

        // The list that comes after the clear is filtered again.
        ((EditText) s.activity.findViewById(R.id.edtSearch)).setText("kettle");
        Ui.waitFor(() -> list.getCount() == 2);
        s.click(R.id.menuClear);
        s.waitForCommand("CLEAR_PLAYLIST id=-1");
        Ui.waitFor(() -> list.getCount() == 0);
    }

    @Test
    public void reloadPromptAfterTimeout() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("playlistTimeout", 0).commit();
        // Runs the application's onCreate again, so it starts from the timeout just written.
        RuntimeEnvironment.getApplication().onCreate();
        s = new Screens("winamp");
        // Holding the server's state lock keeps the playlist from coming back before the timeout.
        Field lock = StandInServer.class.getDeclaredField("lock");
        lock.setAccessible(true);
        // While this block holds the lock, the test waits for the reload prompt; leaving the block
        // releases the server before tearDown.
        synchronized (lock.get(s.server)) {
            s.open(R.id.menuPlaylist);
            Ui.waitFor(() -> Screens.text(s.activity.getWindow().getDecorView()).contains("Playlist timeout\nReload"));
        }
    }
}
