/*
 * Starts a StandInServer from a library text file and launches whichever activity the launch
 * intent names. Library screens are reached through open(), from the drawer or the tablet's menu
 * list. The helpers find the shown LibraryFragment's grid or list, unwrap a header adapter, and
 * read each row's drawn text. waitRows polls until title and rows match, and the server's command
 * log is counted to prove which requests were sent. tearDown pauses the screens, stops the server
 * and waits for the shared RemoteController to disconnect, so the next test starts clean.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import evnomex.LibraryFragment;
import evnomex.RemoteController;
import standin.StandInServer;

/** The library screens against the stand-in server, reached from the drawer or the tablet's menu list. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Album titles from stubs/library.txt, listed in the default title order the album list shows.
     */
    private static final String FOUR = "Four Seasons Revisited", GLASS = "Glass Orchard", STATIC = "Static Lullabies",
            TIN = "Tin Roof Sessions";
    private StandInServer server;
    private ActivityController<? extends Activity> screens;
    private Activity activity;

    @After
    public void tearDown() {
        // Paused screens leave the controller's listener lists, which outlive the test.
        if (screens != null)
            screens.pause().stop();
        if (server != null)
            server.stop();
        // RemoteController is a singleton, so a test that ended still connected would leak its
        // session into the next one.
        Ui.waitFor(() -> !RemoteController.getInstance().isConnected());
    }

    @SuppressWarnings("unchecked")
    private void start(String mode, File data) throws Exception {
        // Port 0 lets the server take a free port, read back with getPort; a null password and a
        // null data file fall back to none and the default stub.
        server = new StandInServer(mode, 0, null, data == null ? new File("stubs/library.txt") : data);
        server.start();
        Intent intent = StartTest.launch("127.0.0.1", server.getPort(), "");
        // The launch intent decides which activity class runs, so the type is only known at run
        // time and the cast is unchecked.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens = Robolectric.buildActivity(type, intent).setup();
        activity = screens.get();
        // Nothing is opened until the controller reports an active session.
        Ui.waitFor(() -> RemoteController.getInstance().isActive());
    }

    /**
     * Only Boolean and String values are handled; any other type fails the String cast. commit()
     * writes at once, so a setting made before start() is in place when the app reads it.
     */
    private static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        (value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
    }

    /** Picks a library screen from the phone's drawer or the tablet's menu list. */
    private void open(int id) {
        // The phone has a navigation drawer; any other activity is taken to be the tablet layout
        // with its lvMenu list.
        if (activity instanceof MainActivity) {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        } else {
            ListView menu = activity.findViewById(R.id.lvMenu);
            // Tablet menu rows are matched by adapter item id rather than position, and that id is
            // passed through to the click.
            for (int i = 0; i < menu.getAdapter().getCount(); i++)
                if (menu.getAdapter().getItemId(i) == id)
                    menu.performItemClick(null, i, id);
        }
    }

    private AbsListView list() {
        Fragment f = activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Null until a LibraryFragment with a created view is shown, so the polling helpers simply
        // retry.
        if (!(f instanceof LibraryFragment) || f.getView() == null)
            return null;
        AbsListView grid = f.getView().findViewById(R.id.gvLibrary);
        return grid.getVisibility() == View.VISIBLE ? grid : (AbsListView) f.getView().findViewById(R.id.lvLibrary);
    }

    private ListAdapter adapter() {
        ListAdapter a = list() == null ? null : list().getAdapter();
        // Unwrapping drops the album header, so counts and positions cover data rows only.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** The text of one view of each row, as the adapter draws it. */
    private List<String> column(int viewId) {
        List<String> out = new ArrayList<>();
        // Passing a null convertView makes the adapter build a fresh row for every index,
        // including rows scrolled off screen. An empty list results while no library screen is
        // showing.
        for (int i = 0; adapter() != null && i < adapter().getCount(); i++)
            out.add(((TextView) adapter().getView(i, null, list()).findViewById(viewId)).getText().toString());
        return out;
    }

    private void waitRows(String title, String... rows) {
        // Both the title and the exact row order must match, so a screen still showing the
        // previous level keeps the wait going.
        Ui.waitFor(() -> title.equals(title()) && column(R.id.tvInfo1).equals(Arrays.asList(rows)));
    }

    private String title() {
        // The phone shows the title in the support action bar; the tablet uses its tvTitle view.
        if (activity instanceof MainActivity)
            return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Taps the row whose title is given; list rows count the album header. */
    private void tap(String row) {
        // The adapter index is shifted by one when a header wraps the list. For example, "Orchard
        // in Winter" at data index 1 becomes position 2, and the child view is that position minus
        // the first visible one.
        int at = column(R.id.tvInfo1).indexOf(row) + (list().getAdapter() instanceof HeaderViewListAdapter ? 1 : 0);
        list().performItemClick(list().getChildAt(at - list().getFirstVisiblePosition()), at, 0);
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void context(String row, int id) {
        // The same position arithmetic as tap; the long press opens the row's context menu as an
        // AlertDialog.
        int at = column(R.id.tvInfo1).indexOf(row) + (list().getAdapter() instanceof HeaderViewListAdapter ? 1 : 0);
        list().getChildAt(at - list().getFirstVisiblePosition()).performLongClick();
        pick(id);
    }

    private void pick(int id) {
        // The dialog appears asynchronously. Its rows are MenuItems, and the one with the given id
        // is clicked.
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == id)
                items.performItemClick(null, i, id);
    }

    /** Picks an entry of the phone's options menu, in the toolbar. */
    private void option(int id) {
        Toolbar bar = activity.findViewById(R.id.toolbar);
        // The toolbar menu is rebuilt when the screen changes, so the item may be missing or
        // hidden for a while.
        Ui.waitFor(() -> bar.getMenu().findItem(id) != null && bar.getMenu().findItem(id).isVisible());
        bar.getMenu().performIdentifierAction(id, 0);
    }

    /** Types into the list filter, the search view in the phone's toolbar. */
    private void filter(String text) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, false);
    }

    /** The colour of the cover on each shown row ("-" for none); the server's covers are one colour each. */
    private List<String> covers() {
        List<String> out = new ArrayList<>();
        // Only attached child views, that is on-screen rows, are inspected. Pixel (0,0) is written
        // as ARGB hex, so a solid cover reads like "ff2e8b57".
        for (int i = 0; i < list().getChildCount(); i++) {
            ImageView cover = list().getChildAt(i).findViewById(R.id.ivCover);
            boolean shown = cover.getVisibility() == View.VISIBLE && cover.getDrawable() instanceof BitmapDrawable;
            out.add(shown ? Integer.toHexString(((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(0, 0)) : "-");
        }
        return out;
    }

    private long logged(String prefix) {
        // Counts logged commands by prefix, which is how the tests prove a request was or was not
        // sent.
        return server.commands().stream().filter(c -> c.startsWith(prefix)).count();
    }

    private void waitLogged(String line) {
        Ui.waitFor(() -> server.commands().contains(line));
    }

    private String playing() {
        return RemoteController.getInstance().getCurrentTrack() == null ? null : RemoteController.getInstance().getCurrentTrack().title;
    }

    @Test
    public void albumsShowCoversOnceAndSortAsRemembered() throws Exception {
        start("winamp", null);
        open(R.id.menuAlbums);
        waitRows("Albums", FOUR, GLASS, STATIC, TIN);
        assertEquals(Arrays.asList("Ostinato Quartet", "Mira Solenne", "Northbound Static", "The Copper Kettles"), column(R.id.tvInfo2));
        // Covers load after the rows, hence the poll.
        Ui.waitFor(() -> covers().equals(Arrays.asList("ff2e8b57", "ff3a7bd5", "ffc0392b", "ffd4a017")));
        option(R.id.menuReverseOrder);
        waitRows("Albums", TIN, STATIC, GLASS, FOUR);
        option(R.id.menuAlbumSortArtist);
        // Sorting by artist gives Mira Solenne, Northbound Static, Ostinato Quartet, The Copper
        // Kettles, which maps to these albums.
        waitRows("Albums", GLASS, STATIC, FOUR, TIN);
        open(R.id.menuArtists);
        waitRows("Artists", "Mira Solenne", "Northbound Static", "Ostinato Quartet", "The Copper Kettles");
        open(R.id.menuAlbums);
        // After a visit to Artists, the albums come back in reversed title order, and the covers
        // follow the rows.
        waitRows("Albums", TIN, STATIC, GLASS, FOUR);
        Ui.waitFor(() -> covers().equals(Arrays.asList("ffd4a017", "ffc0392b", "ff3a7bd5", "ff2e8b57")));
        // Four albums and four cover requests: showing the list a second time fetched no cover
        // again.
        assertEquals(4, logged("ALBUM_COVER"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void artistsGenresAndComposersDrillDownWithTitles() throws Exception {
        start("foobar", null);
        open(R.id.menuGenres);
        waitRows("Genres", "Classical", "Country", "Dream Pop", "Electronic", "Folk");
        tap("Dream Pop");
        // Each tap drills one level deeper, and the screen title becomes the tapped row's text.
        waitRows("Dream Pop", "Mira Solenne");
        tap("Mira Solenne");
        waitRows("Mira Solenne", GLASS);
        tap(GLASS);
        waitRows(GLASS, "Lanterns", "Orchard in Winter", "Salt and Silver");
        // tvDetail shows track durations as m:ss.
        assertEquals(Arrays.asList("3:34", "4:07", "3:18"), column(R.id.tvDetail));

        open(R.id.menuArtists);
        waitRows("Artists", "Mira Solenne", "Northbound Static", "Ostinato Quartet", "The Copper Kettles");
        tap("The Copper Kettles");
        waitRows("The Copper Kettles", TIN);
        open(R.id.menuComposers);
        waitRows("Composers", "Antonio Vivaldi", "H. Webb", "J. Arden", "K. Varga", "Mira Solenne", "Northbound Static",
                "The Copper Kettles");
        tap("Antonio Vivaldi");
        waitRows("Antonio Vivaldi", FOUR);
        tap(FOUR);
        waitRows(FOUR, "Spring: Allegro", "Summer: Presto", "Autumn: Adagio", "Winter: Largo");
    }

    @Test
    public void foldersBrowseAndSortByNameOrDate() throws Exception {
        start("foobar", null);
        open(R.id.menuFolders);
        waitRows("Folders", "Music");
        tap("Music");
        waitRows("Music", "Classical", "Mira Solenne", "Northbound Static", "The Copper Kettles");
        tap("Classical");
        waitRows("Classical", FOUR);
        tap(FOUR);
        waitRows(FOUR, "CD1", "CD2");
        option(R.id.menuFolderSortDate);
        // Date order reverses CD1 and CD2 here, and the reverse option then restores name-like
        // order.
        waitRows(FOUR, "CD2", "CD1");
        option(R.id.menuFolderReverseOrder);
        waitRows(FOUR, "CD1", "CD2");
        tap("CD2");
        waitRows("CD2", "01 Autumn Adagio.flac", "02 Winter Largo.flac");
        // For a file row, tvInfo2 joins duration, bitrate and track title with " | ".
        assertEquals("2:34 | 320kbps | Autumn: Adagio", column(R.id.tvInfo2).get(0));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void searchSendsTheQueryAndShowsTheResults() throws Exception {
        start("winamp", null);
        open(R.id.menuSearch);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        open(R.id.menuSearch);
        Ui.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The query field is the first child of the dialog's appcompat custom frame.
        EditText query = (EditText) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        query.setText("kettle");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitRows("Search", "Kettle Blues", "Porch Light", "Ten Mile Road");
        assertEquals(Arrays.asList("2:56", "3:23", "3:49"), column(R.id.tvDetail));
        assertEquals(1, logged("SEARCH "));
        // The search id may be negative, so the pattern allows a minus sign.
        assertTrue(server.commands().stream().anyMatch(c -> c.matches("SEARCH id=-?\\d+ text=kettle")));

        tap("Porch Light");
        // Tapping the second result enqueues search track 1, so track indices are zero-based.
        Ui.waitFor(() -> server.commands().stream().anyMatch(c -> c.matches("ENQUEUE_SEARCH id=-?\\d+ playlist=-1 track=1 where=END")));
    }

    @Test
    public void trackActionsAndContextMenusChangeThePlaylist() throws Exception {
        // Written before start so the first tap uses "play" as the default track action.
        setting("defaultTrackAction", "play");
        start("foobar", null);
        open(R.id.menuAlbums);
        waitRows("Albums", FOUR, GLASS, STATIC, TIN);
        context(STATIC, R.id.menuPlay);
        // Play from an album's context menu sends track=-1 with where=START for the whole album.
        waitLogged("ENQUEUE playlist=-1 track=-1 where=START genre=null artist=Northbound Static album=Static Lullabies composer=null");
        Ui.waitFor(() -> "Antenna Heart".equals(playing()));
        tap(GLASS);
        waitRows(GLASS, "Lanterns", "Orchard in Winter", "Salt and Silver");
        tap("Orchard in Winter");
        waitLogged("ENQUEUE playlist=-1 track=1 where=END genre=null artist=Mira Solenne album=Glass Orchard composer=null");
        Ui.waitFor(() -> "Orchard in Winter".equals(playing()));
        context("Salt and Silver", R.id.menuPlayAlbum);
        // Play album from a track's menu appears in the log as PLAY_TRACK with the track's index,
        // 2 for the third track.
        waitLogged("PLAY_TRACK index=2");
        Ui.waitFor(() -> "Salt and Silver".equals(playing()));
        context("Lanterns", R.id.menuEnqueueEnd);
        waitLogged("ENQUEUE playlist=-1 track=0 where=END genre=null artist=Mira Solenne album=Glass Orchard composer=null");
        // Three clears after the two play actions, the tap under "play" and the end enqueue. The
        // "ask" and folder steps below leave the count at three.
        assertEquals(3, logged("STOP_AND_CLEAR"));

        setting("defaultTrackAction", "ask");
        open(R.id.menuAlbums);
        waitRows("Albums", FOUR, GLASS, STATIC, TIN);
        tap(TIN);
        waitRows(TIN, "Kettle Blues", "Porch Light", "Ten Mile Road");
        tap("Porch Light");
        // With "ask", tapping a track opens the picker instead of acting at once.
        pick(R.id.menuEnqueueAfterCurrent);
        waitLogged("ENQUEUE playlist=-1 track=1 where=AFTER_CURRENT genre=null artist=The Copper Kettles album=Tin Roof Sessions composer=null");

        open(R.id.menuFolders);
        waitRows("Folders", "Music");
        tap("Music");
        waitRows("Music", "Classical", "Mira Solenne", "Northbound Static", "The Copper Kettles");
        context("Classical", R.id.menuEnqueueBeginning);
        // A folder is enqueued by its path list rather than by album fields.
        waitLogged("ENQUEUE_FOLDER path=[1, 8] playlist=-1 where=START");
        assertEquals(3, logged("STOP_AND_CLEAR"));
    }

    @Test
    public void filtersNarrowAndTheSectionIndexJumps() throws Exception {
        // Sections are made for lists of 50 or more: two albums under "#", then three per letter A to T.
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < 62; i++) {
            // Names for i 0 and 1 start with a digit ("1 Side"). Later ones take letter 'A' plus
            // (i-2)/3; for example i=8 gives (6)/3=2, that is 'C', and the name "C Side 08".
            String name = i < 2 ? i + 1 + " Side" : (char) ('A' + (i - 2) / 3) + String.format(" Side %02d", i);
            data.append("album|").append(i + 1).append('|').append(name).append('|').append(name).append(" Band|2000|808080\n")
                    .append("track|").append(i + 1).append('|').append(i + 1).append("|1|1|Song ").append(i)
                    .append("||Pop|X|100|128|0|0|Music/").append(name).append("/song.mp3|\n");
        }
        File file = File.createTempFile("library", ".txt");
        Files.write(file.toPath(), data.toString().getBytes("UTF-8"));
        // Covers are switched off, so the cover count below must stay zero.
        setting("albumCovers", false);
        start("foobar", file);

        open(R.id.menuAlbums);
        Ui.waitFor(() -> adapter() != null && adapter().getCount() == 62);
        SectionIndexer index = (SectionIndexer) adapter();
        assertEquals("[#, A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T]", Arrays.toString(index.getSections()));
        // Section 3 is "C" after "#", "A" and "B", and the first C album, i=8, sits at position 8.
        list().setSelection(index.getPositionForSection(3));
        Ui.waitFor(() -> list().getFirstVisiblePosition() == 8
                && ((TextView) list().getChildAt(0).findViewById(R.id.tvInfo1)).getText().toString().equals("C Side 08"));
        filter("c side");
        // The lowercase query matches the three "C Side" albums, so filtering ignores case.
        Ui.waitFor(() -> column(R.id.tvInfo1).equals(Arrays.asList("C Side 08", "C Side 09", "C Side 10")));

        open(R.id.menuArtists);
        Ui.waitFor(() -> "Artists".equals(title()) && adapter() != null && adapter().getCount() == 62);
        // With the albumCovers setting off, neither the album list nor its jump asked for covers.
        assertEquals(0, logged("ALBUM_COVER"));
        index = (SectionIndexer) adapter();
        // Section 20 is "T". i=59 gives (57)/3=19, that is 'T', so the first artist there is "T
        // Side 59 Band".
        assertEquals("T Side 59 Band", column(R.id.tvInfo1).get(index.getPositionForSection(20)));
        filter("t side");
        Ui.waitFor(() -> column(R.id.tvInfo1).equals(Arrays.asList("T Side 59 Band", "T Side 60 Band", "T Side 61 Band")));
    }
}
