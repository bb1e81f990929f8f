/*
 * Checks the sorts of AlbumList and FolderList on small lists built here. Each sort is done plain
 * and reversed, and the order is read back as names through size and get.
 */
package evnomex;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The orders the library screens show: AlbumList and FolderList sorts, plain and reversed. */
public class SortRulesTest {

    private static AlbumList albums() {
        AlbumList list = new AlbumList(5);
        // Mixed case, two null artists and two albums from 2001 cover case, missing values and
        // ties.
        Object[][] rows = {{"beta", "Zed", 2001}, {"Alpha", null, 1999}, {"gamma", "amy", 2001}, {"Delta", "Zed", 1990}, {"epsilon", null, 2010}};
        for (Object[] r : rows) {
            FolderEntry e = new FolderEntry();
            e.name = (String) r[0];
            e.artist = (String) r[1];
            // The Object cell unboxes to int, then narrows to short.
            e.year = (short) (int) (Integer) r[2];
            list.add(e);
        }
        return list;
    }

    private static List<String> names(MediaList<? extends Entry> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            out.add(list.get(i).name);
        return out;
    }

    @Test
    public void albumsSortByNameArtistOrYearAndReverse() {
        AlbumList list = albums();
        list.sort(AlbumList.SortField.ALBUM, false);
        // Names compare without regard to case, so Delta sits between beta and epsilon.
        assertEquals(Arrays.asList("Alpha", "beta", "Delta", "epsilon", "gamma"), names(list));
        list.sort(AlbumList.SortField.ALBUM, true);
        // With no ties on name, reversing gives the exact reverse.
        assertEquals(Arrays.asList("gamma", "epsilon", "Delta", "beta", "Alpha"), names(list));
        // No artist first (last reversed); one artist's albums stay in name order either way.
        list.sort(AlbumList.SortField.ARTIST, false);
        // Artists also compare without case: amy comes before Zed, though Z is below a in
        // character codes.
        assertEquals(Arrays.asList("Alpha", "epsilon", "gamma", "beta", "Delta"), names(list));
        list.sort(AlbumList.SortField.ARTIST, true);
        // Reversed, the artist groups swap places, but beta stays before Delta and Alpha before
        // epsilon.
        assertEquals(Arrays.asList("beta", "Delta", "gamma", "Alpha", "epsilon"), names(list));
        // Newest first (oldest reversed); one year's albums stay in name order either way.
        list.sort(AlbumList.SortField.YEAR, false);
        // Years run 2010, 2001, 2001, 1999, 1990; beta and gamma tie on 2001.
        assertEquals(Arrays.asList("epsilon", "beta", "gamma", "Alpha", "Delta"), names(list));
        list.sort(AlbumList.SortField.YEAR, true);
        assertEquals(Arrays.asList("Delta", "Alpha", "beta", "gamma", "epsilon"), names(list));
        // The list keeps the last field it was sorted by.
        assertEquals(AlbumList.SortField.YEAR, list.getSortField());
    }

    @Test
    public void foldersComeBeforeFilesInEitherOrder() {
        FolderList list = new FolderList(5);
        Object[][] rows = {{"b.mp3", 30}, {"Zeta", 10}, {"a.mp3", 30}, {"alpha", 20}, {"C.mp3", 40}};
        for (Object[] r : rows) {
            // Names ending in .mp3 become files; the rest become folders.
            Entry e = ((String) r[0]).endsWith(".mp3") ? new FileEntry() : new FolderEntry2();
            e.name = (String) r[0];
            e.date = (Integer) r[1];
            list.add(e);
        }
        list.sort(FolderList.FolderSortField.NAME, false);
        // Folders come first, and each group is in name order without case: alpha before Zeta, and
        // a.mp3 and b.mp3 before C.mp3.
        assertEquals(Arrays.asList("alpha", "Zeta", "a.mp3", "b.mp3", "C.mp3"), names(list));
        list.sort(FolderList.FolderSortField.NAME, true);
        // Reversing turns the names around within each group but still keeps folders first.
        assertEquals(Arrays.asList("Zeta", "alpha", "C.mp3", "b.mp3", "a.mp3"), names(list));
        // Newest first (oldest reversed); entries of one date stay in name order either way.
        list.sort(FolderList.FolderSortField.DATE, false);
        // Larger dates count as newer: alpha at 20 comes before Zeta at 10, and C.mp3 at 40 before
        // the two files at 30.
        assertEquals(Arrays.asList("alpha", "Zeta", "C.mp3", "a.mp3", "b.mp3"), names(list));
        list.sort(FolderList.FolderSortField.DATE, true);
        // Reversed: Zeta 10, alpha 20, then a.mp3 and b.mp3 at 30, then C.mp3 at 40.
        assertEquals(Arrays.asList("Zeta", "alpha", "a.mp3", "b.mp3", "C.mp3"), names(list));
    }
}
