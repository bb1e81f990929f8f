/*
 * Checks the saved-playlists screen against both server modes. It covers the rows and their order,
 * the context menu actions each mode offers, the dynamic rows below a header, folders, and
 * creating or renaming through the name dialog. Commands are checked in the server's log, and
 * commands counts one kind of command to prove that an empty name sent nothing.
 */
package com.pritatec.monkeymote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The saved playlists: the tree, opening, play, add, rename, delete and the dynamic rows. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    private Screens s;

    @After
    public void tearDown() {
        if (s != null)
            s.stop();
    }

    private List<String> commands(String kind) {
        // Returns every logged command that starts with the given word, in logged order.
        return s.server.commands().stream().filter(c -> c.startsWith(kind)).collect(Collectors.toList());
    }

    @Test
    public void phoneWinamp() throws Exception {
        s = new Screens("winamp");
        s.open(R.id.menuPlaylists);
        // Nine rows: three playlists, a header and five dynamic rows.
        ListView list = s.list(R.id.lvPlaylists, 9);
        assertEquals(Arrays.asList("Moods", "Road Trip", "Quiet Evening"),
                Arrays.asList(Screens.row(list, 0), Screens.row(list, 1), Screens.row(list, 2)));

        s.context(list, 1, R.id.menuPlay);
        s.waitForCommand("SELECT_PLAYLIST id=1");
        s.waitForCommand("PLAY_TRACK index=0");
        s.waitForCommand("PLAY");
        assertFalse(s.context(list, 2, R.id.menuRename));
        s.context(list, 2, R.id.menuDelete);
        s.waitForCommand("DELETE_PLAYLIST id=2");
        // With one playlist fewer there are eight rows and each dynamic row moves up one, so row 4
        // is at least 4 and row 7 is never played.
        Ui.waitFor(() -> list.getCount() == 8);

        // After the header, the dynamic rows: rated 5, at least 4, at least 3, unrated, never played.
        list.performItemClick(null, 4, 0);
        s.waitForCommand("DYNAMIC rating=4 atLeast=true");
        list.performItemClick(null, 7, 0);
        s.waitForCommand("DYNAMIC unplayed");

        // A folder opens its children; a new playlist goes into it; an empty name sends nothing.
        list.performItemClick(null, 0, 0);
        // The Moods folder holds one playlist before the add.
        ListView moods = s.list(R.id.lvPlaylists, 1);
        s.click(R.id.menuAdd);
        // An empty name is confirmed first; the single CREATE_PLAYLIST counted below shows that it
        // sent nothing.
        s.name("");
        s.click(R.id.menuAdd);
        s.name("Workout");
        s.waitForCommand("CREATE_PLAYLIST name=Workout parent=100 id=101");
        Ui.waitFor(() -> moods.getCount() == 2 && Screens.row(moods, 1).equals("Workout"));
        assertEquals(1, commands("CREATE_PLAYLIST").size());

        moods.performItemClick(null, 0, 0);
        assertEquals("Antenna Heart", Screens.row(s.list(R.id.lvPlaylist), 0));
    }

    @Test
    @Config(qualifiers = "sw600dp-w800dp-h1200dp")
    public void tabletFoobar() throws Exception {
        s = new Screens("foobar");
        s.open(R.id.menuPlaylists);
        ListView list = s.list(R.id.lvPlaylists, 9);
        assertEquals("Late Night Focus", Screens.row(list, 2));

        // FOOBAR's playlist list is never an expanded group, so it offers no Add.
        assertNull(s.option(R.id.menuAdd));

        s.context(list, 0, R.id.menuRename);
        s.name("");
        s.context(list, 0, R.id.menuRename);
        s.name("Drive");
        s.waitForCommand("RENAME_PLAYLIST id=1 name=Drive");
        Ui.waitFor(() -> Screens.row(list, 0).equals("Drive"));
        // Only one rename reached the server, so the empty name before it sent nothing.
        assertEquals(1, commands("RENAME_PLAYLIST").size());

        s.context(list, 1, R.id.menuPlay);
        s.waitForCommand("SELECT_PLAYLIST id=2");
        s.waitForCommand("PLAY_TRACK index=0");
        s.context(list, 2, R.id.menuDelete);
        s.waitForCommand("DELETE_PLAYLIST id=3");
        // After the delete the dynamic rows start at row 3, so row 3 is rated 5 and row 6 is
        // unrated, which is sent as rating 0.
        Ui.waitFor(() -> list.getCount() == 8);

        list.performItemClick(null, 3, 0);
        s.waitForCommand("DYNAMIC rating=5 atLeast=false");
        list.performItemClick(null, 6, 0);
        s.waitForCommand("DYNAMIC rating=0 atLeast=false");
    }

    @Test
    public void withoutDynamicPlaylistsTheHeaderStandsAlone() throws Exception {
        // The caps line in the library copy is changed, and with that change the list holds only
        // the playlists and the header.
        s = new Screens("winamp", Screens.library("caps|0x6FFFFF", "caps|0x6FBFFF"));
        s.open(R.id.menuPlaylists);
        // Three playlists and the header.
        s.list(R.id.lvPlaylists, 4);
    }
}
