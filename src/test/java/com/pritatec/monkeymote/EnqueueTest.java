/*
 * Drives the enqueue screen through Screens, which holds the activity and a server whose received
 * commands the tests inspect. Each test first shows a playlist, opens enqueue from its menu and
 * reads the category rows. It then taps rows one by one: open() waits for a LibraryFragment and a
 * logged request, and back() returns to the enqueue screen in between. Screens is built per test
 * and stopped in tearDown.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import evnomex.BaseFragment;
import evnomex.EnqueueFragment;
import evnomex.LibraryFragment;

/** The enqueue screen: the categories the server offers, each opening the library in queue mode. */
@RunWith(RobolectricTestRunner.class)
public class EnqueueTest {
    /**
     * Each test assigns this, so it stays null if the Screens constructor threw; tearDown checks
     * for that.
     */
    private Screens s;

    @After
    public void tearDown() {
        if (s != null)
            s.stop();
    }

    /** Opens the enqueue screen from the playlist's menu and returns its rows. */
    private List<String> enqueue() {
        // The category rows are read back as drawn text, one Screens.row call per position.
        s.click(R.id.menuEnqueue);
        ListView list = s.list(R.id.lvList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            rows.add(Screens.row(list, i));
        return rows;
    }

    /** Taps a row and returns the library screen's title once it has asked the server for its list. */
    private String open(int row, String asked) {
        s.list(R.id.lvList).performItemClick(null, row, 0);
        // Both must hold: the library fragment is showing and some logged command starts with the
        // asked prefix, for example "ALBUMS" for row 0.
        Ui.waitFor(() -> s.fragment() instanceof LibraryFragment
                && s.server.commands().stream().anyMatch(c -> c.startsWith(asked)));
        return ((BaseFragment) s.fragment()).getTitle();
    }

    private AbsListView library() {
        // Only one of grid and list is shown, so their summed count is above zero once whichever
        // is used has rows.
        Ui.waitFor(() -> s.fragment().getView() != null && library(R.id.gvLibrary).getCount()
                + library(R.id.lvLibrary).getCount() > 0);
        AbsListView grid = library(R.id.gvLibrary);
        // The grid wins when it is visible; otherwise the list is the one that holds rows.
        return grid.getVisibility() == android.view.View.VISIBLE ? grid : library(R.id.lvLibrary);
    }

    private AbsListView library(int id) {
        return s.fragment().getView().findViewById(id);
    }

    private void back() {
        s.activity.onBackPressed();
        // Waits for the fragment's view too, because the rows are read through s.list right after.
        Ui.waitFor(() -> s.fragment() instanceof EnqueueFragment && s.fragment().getView() != null);
    }

    /** Drills into the first album and taps its first track. */
    private void queueFirstTrack() {
        library().performItemClick(null, 0, 0);
        Ui.waitFor(() -> "Four Seasons Revisited".equals(((BaseFragment) s.fragment()).getTitle()));
        // Position 1 is the first track: the expected command carries track=0, so row 0 of the
        // album screen is not a track.
        library().performItemClick(null, 1, 0);
    }

    @Test
    public void phoneFoobar() throws Exception {
        s = new Screens("foobar");
        s.open(R.id.menuPlaylist);
        s.list(R.id.lvPlaylist);
        assertEquals(Arrays.asList("Album", "Artist", "Genre", "Composer", "Folders", "Search"), enqueue());

        // A track tapped in the library opened from here goes to the end of the current playlist.
        assertEquals("Albums", open(0, "ALBUMS"));
        queueFirstTrack();
        // playlist=-1 with where=END means the current playlist's end, since this enqueue screen
        // was opened from the current playlist.
        s.waitForCommand("ENQUEUE playlist=-1 track=0 where=END genre=null artist=Ostinato Quartet album=Four Seasons Revisited composer=null");
        // The first press leaves the album for the albums list; back() then returns to the enqueue
        // screen.
        s.activity.onBackPressed();
        back();

        // Parallel arrays for rows 1 to 4: the command prefix each row must log and the title its
        // screen shows.
        String[] asked = {"ARTISTS", "GENRES", "COMPOSERS", "FOLDER path=[]"};
        String[] titles = {"Artists", "Genres", "Composers", "Folders"};
        for (int i = 0; i < asked.length; i++) {
            assertEquals(titles[i], open(i + 1, asked[i]));
            back();
        }
        // The Search row logs a command starting with "LOGIN" rather than a library list request.
        assertEquals("Search", open(5, "LOGIN"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void tabletWinamp() throws Exception {
        s = new Screens("winamp");
        s.open(R.id.menuPlaylists);
        // Row 1 of the saved playlists is opened, which is why the enqueue below targets
        // playlist=1.
        s.list(R.id.lvPlaylists, 9).performItemClick(null, 1, 0);
        s.list(R.id.lvPlaylist);
        // The winamp server offers no Folders row, so Composer is row 3 and Search row 4.
        assertEquals(Arrays.asList("Album", "Artist", "Genre", "Composer", "Search"), enqueue());

        // Enqueued from a saved playlist, a tapped track goes to that playlist.
        assertEquals("Albums", open(0, "ALBUMS"));
        queueFirstTrack();
        s.waitForCommand("ENQUEUE playlist=1 track=0 where=END genre=null artist=Ostinato Quartet album=Four Seasons Revisited composer=null");
        s.activity.onBackPressed();
        back();
        assertEquals("Composers", open(3, "COMPOSERS"));
        back();
        assertEquals("Search", open(4, "LOGIN"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void withoutComposersRowThreeIsSearch() throws Exception {
        // With these capability values the enqueue screen offers no Composer row, so Search moves
        // up to row 3.
        s = new Screens("winamp", Screens.library("caps|0x6FFFFF", "caps|0x6FFFEF"));
        s.list(R.id.lvPlaylist);
        assertEquals(Arrays.asList("Album", "Artist", "Genre", "Search"), enqueue());
        assertEquals("Search", open(3, "LOGIN"));
    }
}
